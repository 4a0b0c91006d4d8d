/*
 * Shows the game layout and collects three identifiers, each saved through the SplashViewModel's
 * datastoreRepository: the Play install referrer string, the OneSignal user id when the device
 * becomes subscribed, and the AppMetrica device id. Each value arrives in its own callback and is
 * saved inside runBlocking on Dispatchers.IO, so the calling thread waits until the save is done.
 * viewModel is assigned before any listener is registered, and every save depends on that. The
 * system back press does nothing; only onFragmentBackPressed performs the default back action.
 */
package telrivan.aviator.betavialine

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.onesignal.OSSubscriptionObserver
import com.onesignal.OSSubscriptionStateChanges
import com.onesignal.OneSignal
import com.yandex.metrica.AppMetricaDeviceIDListener
import com.yandex.metrica.YandexMetrica
import telrivan.aviator.betavialine.ui.fragments.SplashViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.security.MessageDigest

class GameActivity : AppCompatActivity(), OSSubscriptionObserver, AppMetricaDeviceIDListener {

    lateinit var viewModel: SplashViewModel
    private lateinit var referrerClient: InstallReferrerClient
    private val tag: String = GameActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.game_activity)

        val appsFlyerDevKey = getString(R.string.appsflyer_id)

        viewModel = ViewModelProvider(this)[SplashViewModel::class.java]
        YandexMetrica.requestAppMetricaDeviceID(this)


        OneSignal.addSubscriptionObserver(this)

        referrerClient = InstallReferrerClient.newBuilder(this).build()
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        Log.e("tag", "Connection established.")
                        // Read only after an OK setup, while the connection is still open.
                        val response: ReferrerDetails = referrerClient.installReferrer
                        val referrerUrl: String = response.installReferrer
                        Log.e("tag", referrerUrl)
                        runBlocking(Dispatchers.IO) {
                            viewModel.datastoreRepository.saveInstallReferrer(referrerUrl)
                        }
                    }
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> Log.e(
                        "tag",
                        "API not available on the current Play Store app."
                    )
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> Log.e(
                        "tag",
                        "Connection couldn't be established."
                    )
                }
                // Runs for every response code, so the client is closed after a single attempt
                // whether or not it succeeded.
                referrerClient.endConnection()
            }

            override fun onInstallReferrerServiceDisconnected() {
            }
        })

    }

    /**
     * Leaving this empty turns off the default back behaviour for the activity.
     */
    override fun onBackPressed() {
    }


    /**
     * For each signing certificate, computes a SHA digest, Base64-encodes it, then shows it in a
     * toast and opens a share chooser for it. Any exception stops the loop and is dropped without
     * a message.
     */
    fun printHashKey(pContext: Context) {
        try {
            val info = pContext.packageManager.getPackageInfo(
                pContext.packageName,
                PackageManager.GET_SIGNATURES
            )
            for (signature in info.signatures) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                // Base64.DEFAULT ends the text with a newline.
                val hashKey = Base64.encode(md.digest(), Base64.DEFAULT)
                val hashKeyStr = String(hashKey, Charsets.UTF_8)
                Toast.makeText(pContext, hashKeyStr, Toast.LENGTH_LONG).show()
                val share = Intent(Intent.ACTION_SEND)
                share.type = "text/plain"
                share.putExtra(Intent.EXTRA_TEXT, hashKeyStr)
                startActivity(Intent.createChooser(share, "Share flower information"))
            }
        } catch (e: Exception) {
        }
    }
    /**
     * Calls the superclass directly, which skips the empty override above and gives the normal
     * back action.
     */
    fun onFragmentBackPressed() {
        super.onBackPressed()
    }

    override fun onOSSubscriptionChanged(stateChanges: OSSubscriptionStateChanges?) {
        // Acts only on a change from not subscribed to subscribed. The !! means stateChanges and
        // its from state must not be null.
        if (stateChanges?.from?.isSubscribed!! == false &&
            stateChanges.to.isSubscribed == true){
            val userId = stateChanges.to.userId.toString()

            Log.e(tag, userId)

            runBlocking(Dispatchers.IO) {
                viewModel.datastoreRepository.saveUserId(userId)
            }
        }
    }

    override fun onLoaded(deviceId: String?) {
        Log.e("AppMetrica", "cool $deviceId")
        runBlocking(Dispatchers.IO) {
            // A null device id is saved as the text "empty".
            viewModel.datastoreRepository.saveYandex(deviceId ?: "empty")
        }
    }

    /**
     * A failure is only logged, so no AppMetrica id is saved on this run.
     */
    override fun onError(reason: AppMetricaDeviceIDListener.Reason) {
        Log.e("AppMetrica", "$reason")
    }
}
