package it.draroza.car2.core.device

import android.content.Context
import android.os.Build
import it.draroza.car2.BuildConfig
import it.draroza.car2.core.model.Device
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Il [Device] di questa installazione. */
class DeviceIdentity(context: Context) {
    // noBackupFilesDir ⇒ il file dell'id resta fuori dai backup di Android.
    private val idStore = DeviceIdStore(context.applicationContext.noBackupFilesDir)

    /**
     * Firma del dispositivo: id stabile, produttore, modello, versione di
     * sistema e dell'app. Costruita su [Dispatchers.IO] perché la lettura
     * dell'id può toccare il disco.
     */
    suspend fun device(): Device = withContext(Dispatchers.IO) {
        // idStore.get() touches the disk only on this instance's first call. Build.VERSION.RELEASE
        // changes with system updates, so the signature can change while the id stays the same.
        Device.android(
            idStore.get(),
            Build.MANUFACTURER,
            Build.MODEL,
            Build.VERSION.RELEASE,
            BuildConfig.VERSION_NAME,
            BuildConfig.VERSION_CODE,
        )
    }
}
