package telrivan.aviator.betavialine.ui.fragments

import android.app.Application
import android.content.Context
import android.telephony.TelephonyManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import telrivan.aviator.betavialine.R
import java.net.URL

/**
 * Shared by GameActivity and SplashFragment. Asks the link server once, when made: its answer
 * goes to dataString; if it can't be reached or fails, eventGameFinish becomes true.
 */
class SplashViewModel(application: Application) : AndroidViewModel(application) {
    val datastoreRepository = DatastoreRepository(application)
    private val answer = MutableLiveData<String>()
    val dataString: LiveData<String> = answer
    private val gameFinish = MutableLiveData<Boolean>()
    val eventGameFinish: LiveData<Boolean> = gameFinish

    init {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                answer.postValue(URL(application.getString(R.string.link_url)).readText())
            } catch (e: Exception) {
                gameFinish.postValue(true)
            }
        }
    }

    /** The SIM's country code, else the network's, else "". */
    fun getUserCountry(application: Application): String {
        val manager = application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return manager.simCountryIso?.ifEmpty { null } ?: manager.networkCountryIso ?: ""
    }
}
