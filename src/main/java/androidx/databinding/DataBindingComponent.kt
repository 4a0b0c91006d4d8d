package androidx.databinding

/** The component type that the data binding runtime names; the app adds no binding adapters. */
interface DataBindingComponent
