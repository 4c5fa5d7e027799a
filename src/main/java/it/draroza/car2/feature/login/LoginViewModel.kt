package it.draroza.car2.feature.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.draroza.car2.core.auth.AuthRepository
import it.draroza.car2.core.azienda.Azienda
import it.draroza.car2.core.azienda.AziendaException
import it.draroza.car2.core.azienda.AziendaRegistry
import it.draroza.car2.core.azienda.AziendaStore
import it.draroza.car2.core.device.ActivationQr
import it.draroza.car2.core.network.userMessage
import it.draroza.car2.ui.components.AlertSpec
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Stato e interazioni della schermata di login: codice azienda, username,
 * password, accesso e attivazione del dispositivo tramite QR.
 */
class LoginViewModel(
    private val authRepository: AuthRepository,
    private val aziendaRegistry: AziendaRegistry,
    private val aziendaStore: AziendaStore,
) : ViewModel() {

    /** Azienda salvata. */
    val savedAzienda = aziendaStore.azienda

    /**
     * Vero quando l'utente ha premuto «Cambia azienda»: in quel caso il login
     * usa il codice inserito nel campo invece di quello dell'azienda salvata.
     */
    var isChangingAzienda by mutableStateOf(false)
        private set

    var codiceAzienda by mutableStateOf("")
    var username by mutableStateOf("")
    var password by mutableStateOf("")
    var showPassword by mutableStateOf(false)
    var isLoading by mutableStateOf(false)
        private set

    /** Attivazione del dispositivo in corso. */
    var isActivating by mutableStateOf(false)
        private set

    /** Scanner QR di attivazione aperto. */
    var showActivationScanner by mutableStateOf(false)
        private set

    var alert by mutableStateOf<AlertSpec?>(null)
        private set

    /**
     * Login and activation share this flag, so neither can start while the other is running.
     */
    val isBusy: Boolean
        get() = isLoading || isActivating

    fun dismissAlert() {
        alert = null
    }

    /** «Cambia azienda»: chiede all'utente di reinserire il codice. */
    fun startChangeAzienda() {
        // Ignored during a request, because the success paths overwrite these same fields.
        if (isBusy) return
        codiceAzienda = ""
        isChangingAzienda = true
    }

    /** Annulla il cambio azienda. */
    fun cancelChangeAzienda() {
        if (isBusy) return
        codiceAzienda = ""
        isChangingAzienda = false
    }

    // ---- Attivazione con QR --------------------------------------------------

    /** «Attiva con QR»: apre lo scanner di attivazione sulla schermata di login. */
    fun openActivationScanner() {
        if (isBusy) return
        showActivationScanner = true
    }

    /**
     * Closing is allowed even while busy.
     */
    fun closeActivationScanner() {
        showActivationScanner = false
    }

    /**
     * QR scansionato: dal contenuto si ricavano codice azienda e codice di
     * attivazione, si risolve l'azienda e si attiva il dispositivo. In caso di
     * esito positivo il campo codice azienda torna vuoto.
     */
    fun onActivationQrScanned(content: String) {
        // The scanner closes before the busy check, so a scan that arrives during a request still
        // dismisses it.
        showActivationScanner = false
        if (isBusy) return
        val qr = ActivationQr.parse(content, false) ?: run {
            alert = AlertSpec("QR non valido", "Questo non è un QR di attivazione di Contagiri")
            return
        }
        // The flag is set before launch, so a second scan arriving before the coroutine starts is
        // already rejected by isBusy.
        isActivating = true
        viewModelScope.launch {
            try {
                val azienda = try {
                    aziendaRegistry.resolve(qr.codiceAzienda)
                } catch (e: AziendaException) {
                    alert = AlertSpec(ACTIVATION_FAILED, e.userMessage)
                    // Returning here still runs the finally block, so isActivating is reset.
                    return@launch
                }
                authRepository.activateDevice(azienda, qr.codice)
                // Il campo codice non viene pre-compilato: resta vuoto.
                codiceAzienda = ""
                isChangingAzienda = false
                alert = AlertSpec(
                    "Dispositivo attivato",
                    "Questo dispositivo è attivato per ${azienda.nome}. Accedi con le tue credenziali.",
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled coroutine ends quietly instead of
                // showing an error alert.
                throw e
            } catch (e: Exception) {
                alert = AlertSpec(ACTIVATION_FAILED, e.userMessage(CONNECTION_ERROR))
            } finally {
                isActivating = false
            }
        }
    }

    /**
     * Accesso con le credenziali inserite: valida i campi, risolve l'azienda
     * e, in caso di successo, svuota il modulo.
     */
    fun login() {
        if (isBusy) return
        // Con azienda salvata e fuori dal cambio azienda si usa il codice
        // dell'azienda salvata; altrimenti quello appena inserito.
        val saved = aziendaStore.current
        // The saved code is used as stored, but it still goes through the same checks below.
        val codice = if (saved != null && !isChangingAzienda) {
            saved.codice
        } else {
            Azienda.normalizeCodice(codiceAzienda)
        }
        // Blank or whitespace-only fields are rejected. Only the username is trimmed when sent;
        // the password goes as typed.
        if (codice.isEmpty() || username.trim().isEmpty() || password.trim().isEmpty()) {
            alert = AlertSpec("Errore", "Inserisci codice azienda, username e password")
            return
        }
        if (!Azienda.isValidCodice(codice)) {
            alert = AlertSpec("Errore", "Codice azienda non valido")
            return
        }
        // The flag is set before launch, so a quick second tap is ignored by isBusy.
        isLoading = true
        viewModelScope.launch {
            try {
                val azienda = try {
                    aziendaRegistry.resolve(codice)
                } catch (e: AziendaException) {
                    alert = AlertSpec("Errore di accesso", e.userMessage)
                    // Leaving early still reaches finally, which clears isLoading.
                    return@launch
                }
                authRepository.login(azienda, username.trim(), password)
                // The form is cleared only on success. On failure the entries stay for a retry.
                codiceAzienda = ""
                isChangingAzienda = false
                username = ""
                password = ""
                showPassword = false
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                alert = AlertSpec("Errore di accesso", e.userMessage(CONNECTION_ERROR))
            } finally {
                isLoading = false
            }
        }
    }

    private companion object {
        const val ACTIVATION_FAILED = "Attivazione non riuscita"
        const val CONNECTION_ERROR = "Errore di connessione. Riprova."
    }
}
