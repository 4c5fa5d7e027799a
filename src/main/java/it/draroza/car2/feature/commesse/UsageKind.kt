package it.draroza.car2.feature.commesse

/** Tipo di riga di consumo modificata da [UsageEditorSheet], con i testi della sheet e degli alert. */
enum class UsageKind(
    val title: String,
    val deleteTitle: String,
    val deleteMessage: String,
    val deleted: String,
    val updated: String,
) {
    Material("Modifica Materiale", "Elimina Materiale", "Vuoi eliminare questo materiale?", "Materiale eliminato", "Materiale aggiornato"),
    Service("Modifica Servizio", "Elimina Servizio", "Vuoi eliminare questo servizio?", "Servizio eliminato", "Servizio aggiornato"),
}
