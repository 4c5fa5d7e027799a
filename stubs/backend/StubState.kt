// Stand-in for the company REST API and the aziende registry, which can't be had here;
// in-memory, for tests and the start command. This file: the data and what each endpoint does.
package stubs.backend

import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class User(val id: Int, val username: String, var password: String, val fullName: String, val role: String) {
    val isAdmin get() = role == "admin"
    fun json() = obj("id" to id, "username" to username, "full_name" to fullName, "role" to role, "is_admin" to isAdmin)
}

internal class Token(val userId: Int, var expiresAt: Instant)

internal class Job(val seed: JsonObject) {
    val id = seed.int("id")!!
    val code = seed.str("job_code").orEmpty()
    val operators: MutableList<Int> = (seed["operators"] as? JsonArray)?.map { (it as JsonPrimitive).content.toInt() }
        .orEmpty().toMutableList()
    val images = mutableListOf<JobImage>()
    var updatedAt: String? = seed.str("updated_at") ?: seed.str("created_at")
}

internal class JobImage(val id: Int, val jobId: Int, val path: String, val originalName: String?, val uploadedAt: Instant,
               val notes: String?, val uploadedBy: User)

internal class TimeEntry(val id: Int, val jobId: Int, val operatorId: Int, var workTypeId: Int?, val start: Instant, val createdAt: Instant) {
    var end: Instant? = null
    var startBreak: Instant? = null
    var endBreak: Instant? = null
    var breakSince: Instant? = null // set while on break
    var workMinutes: Int? = null
    var breakMinutes = 0
    var notes: String? = null
    var updatedAt: Instant = createdAt
    val open get() = end == null
}

/** Materials and services share one usage shape; only the key names differ. */
internal enum class Kind(val path: String, val idKey: String, val single: String, val nameKey: String,
                val unitKey: String, val totalKey: String, val notFound: String) {
    MATERIAL("materials", "material_id", "material", "material_name", "unit_cost", "total_cost", "Materiale non trovato"),
    SERVICE("services", "service_id", "service", "service_name", "unit_price", "total_price", "Servizio non trovato"),
}

internal class Usage(val id: Int, val kind: Kind, val jobId: Int, val itemId: Int, val operatorId: Int, var quantity: Double,
            val unitPrice: Double, var notes: String?, val usedAt: Instant)

internal class StubState(seed: JsonObject, private val now: () -> Instant) {
    private val ttlSeconds = (seed.int("token_ttl_seconds") ?: 3600).toLong()
    private val aziende = (seed["aziende"] as? JsonObject).orEmpty()
    val users = seed.objects("users").map {
        User(it.int("id")!!, it.str("username")!!, it.str("password").orEmpty(), it.str("full_name").orEmpty(),
            it.str("role") ?: "operator")
    }
    private val clients = seed.objects("clients").associateBy { it.int("id") }
    private val jobs = seed.objects("jobs").map(::Job)
    private val workTypes = seed.objects("work_types")
    private val catalogs = mapOf(Kind.MATERIAL to seed.objects("materials"), Kind.SERVICE to seed.objects("services"))
    private val prefDefaults = (seed["notification_defaults"] as? JsonObject).orEmpty()
    /** Activation code -> used yet. */
    private val activationCodes = (seed["activation_codes"] as? JsonArray).orEmpty()
        .associate { (it as JsonPrimitive).content to false }.toMutableMap()

    val tokens = mutableMapOf<String, Token>()
    private val entries = mutableListOf<TimeEntry>()
    private val usages = mutableListOf<Usage>()
    /** Push device token -> user id. */
    val deviceTokens = linkedMapOf<String, Int>()
    private val prefs = mutableMapOf<Int, JsonObject>()
    /** Uploaded photos by image_path. */
    val files = mutableMapOf<String, ByteArray>()
    private var nextId = 1000
    private val random = SecureRandom()

    private fun newId() = nextId++

    // ---------------- registry ----------------

    fun azienda(codice: String, host: String): JsonElement {
        val entry = aziende[codice.lowercase()] as? JsonObject ?: fail(404, "Codice azienda non trovato")
        return JsonObject(entry + obj("nome" to (entry.str("nome") ?: codice), "api" to "http://$host/api"))
    }

    // ---------------- auth ----------------

    fun userFor(token: String?): User? {
        val t = tokens[token ?: return null] ?: return null
        if (!now().isBefore(t.expiresAt)) return null
        return users.firstOrNull { it.id == t.userId }
    }

    fun issueToken(user: User): String {
        val bytes = ByteArray(24).also(random::nextBytes)
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        tokens[token] = Token(user.id, now().plusSeconds(ttlSeconds))
        return token
    }

    fun activate(body: JsonObject): JsonElement {
        val code = body.str("code")?.trim().orEmpty()
        if (code.isEmpty() || (body["device"] as? JsonObject)?.str("id").isNullOrBlank()) fail(400, "Richiesta non valida")
        val used = activationCodes[code] ?: fail(404, "Codice di attivazione non valido")
        activationCodes[code] = true
        return obj("activated" to true, "already_active" to used)
    }

    fun login(body: JsonObject): JsonElement {
        val user = users.firstOrNull { it.username == body.str("username")?.trim() && it.password == body.str("password") }
            ?: fail(401, "Credenziali non valide")
        return obj("token" to issueToken(user), "user" to user.json())
    }

    fun refreshExpired(body: JsonObject): JsonElement {
        val old = tokens[body.str("expiredToken") ?: ""] ?: fail(401, "Token non valido")
        val user = users.firstOrNull { it.id == old.userId } ?: fail(401, "Token non valido")
        return obj("token" to issueToken(user))
    }

    fun changePassword(user: User, body: JsonObject): JsonElement {
        if (body.str("currentPassword") != user.password) fail(400, "Password attuale non corretta")
        val new = body.str("newPassword").orEmpty()
        if (new.length < 6) fail(400, "La nuova password deve avere almeno 6 caratteri")
        user.password = new
        return obj("message" to "Password aggiornata", "success" to true)
    }

    // ---------------- jobs ----------------

    private fun job(id: Int) = jobs.firstOrNull { it.id == id } ?: fail(404, "Commessa non trovata")

    fun jobs(viewer: User, availableOnly: Boolean): JsonElement =
        JsonArray(jobs.filter { !availableOnly || it.seed.str("status") in setOf("open", "in_progress") }.map { jobJson(it, viewer) })

    fun jobById(viewer: User, id: Int) = jobJson(job(id), viewer)

    fun jobByCode(viewer: User, code: String) =
        jobJson(jobs.firstOrNull { it.code.equals(code.trim(), ignoreCase = true) } ?: fail(404, "Commessa non trovata"), viewer)

    private fun jobJson(j: Job, viewer: User): JsonObject {
        val client = j.seed.int("client_id")?.let { clients[it] }
        val ops = j.operators.mapNotNull { id -> users.firstOrNull { it.id == id } }
        val workedMinutes = entries.filter { it.jobId == j.id }.sumOf { it.workMinutes ?: 0 }
        return JsonObject(j.seed - "operators" + obj(
            "client" to client?.let { obj("id" to it.int("id"), "full_name" to it.str("full_name")) },
            "client_name" to client?.str("full_name"),
            "operators" to ops.map { it.json() },
            "assigned_operators" to ops.map { it.fullName },
            "is_enrolled" to (viewer.id in j.operators),
            "images" to j.images.map(::imageJson),
            "total_worked_hours" to round2(workedMinutes / 60.0),
            "updated_at" to j.updatedAt,
        ))
    }

    fun enroll(user: User, jobId: Int): JsonElement {
        val j = job(jobId)
        if (user.id in j.operators) fail(400, "Sei già iscritto a questa commessa")
        j.operators += user.id
        j.updatedAt = now().iso()
        return obj("message" to "Iscrizione completata",
            "assignment" to obj("id" to newId(), "job_id" to j.id, "operator_id" to user.id, "assigned_at" to now().iso()))
    }

    fun unenroll(user: User, jobId: Int): JsonElement {
        val j = job(jobId)
        if (!j.operators.remove(user.id)) fail(400, "Non sei iscritto a questa commessa")
        j.updatedAt = now().iso()
        return obj("message" to "Iscrizione rimossa", "success" to true)
    }

    // ---------------- photos ----------------

    private fun imageJson(i: JobImage) = obj("id" to i.id, "job_id" to i.jobId, "image_path" to i.path,
        "original_name" to i.originalName, "uploaded_at" to i.uploadedAt.iso(), "notes" to i.notes,
        "uploaded_by" to i.uploadedBy.id, "uploaded_by_name" to i.uploadedBy.fullName)

    fun photos(jobId: Int): JsonElement = job(jobId).images.map(::imageJson).toJson()

    fun uploadPhoto(user: User, jobId: Int, parts: List<Part>): JsonElement {
        val j = job(jobId)
        val photo = parts.firstOrNull { it.name == "photo" && it.data.isNotEmpty() } ?: fail(400, "Nessuna foto caricata")
        val notes = parts.firstOrNull { it.name == "notes" }?.data?.toString(Charsets.UTF_8)?.takeIf { it.isNotEmpty() }
        val id = newId()
        val image = JobImage(id, j.id, "uploads/jobs/${j.id}/$id.jpg", photo.filename, now(), notes, user)
        j.images += image
        files[image.path] = photo.data
        return obj("message" to "Foto caricata", "image" to imageJson(image))
    }

    fun deletePhoto(photoId: Int): JsonElement {
        val j = jobs.firstOrNull { job -> job.images.any { it.id == photoId } } ?: fail(404, "Foto non trovata")
        val image = j.images.first { it.id == photoId }
        j.images.remove(image)
        files.remove(image.path)
        return obj("message" to "Foto eliminata", "success" to true)
    }

    // ---------------- catalogs ----------------

    fun workTypes(activeOnly: Boolean): JsonElement =
        JsonArray(workTypes.filter { !activeOnly || it.bool("is_active") != false })

    fun workType(id: Int): JsonObject = workTypes.firstOrNull { it.int("id") == id } ?: fail(404, "Tipo di lavoro non trovato")

    fun catalog(kind: Kind, activeOnly: Boolean): JsonElement =
        JsonArray(catalogs.getValue(kind).filter { !activeOnly || it.bool("is_active") != false })

    fun item(kind: Kind, id: Int): JsonObject = catalogs.getValue(kind).firstOrNull { it.int("id") == id } ?: fail(404, kind.notFound)

    // ---------------- material / service usage ----------------

    private fun userName(id: Int) = users.firstOrNull { it.id == id }?.fullName

    private fun usageJson(u: Usage): JsonObject {
        val item = item(u.kind, u.itemId)
        val common = obj("id" to u.id, "job_id" to u.jobId, u.kind.idKey to u.itemId, "operator_id" to u.operatorId,
            "quantity" to u.quantity, u.kind.unitKey to u.unitPrice, u.kind.totalKey to round2(u.quantity * u.unitPrice),
            "used_at" to u.usedAt.iso(), "notes" to u.notes, u.kind.single to item, u.kind.nameKey to item.str("name"),
            "operator_name" to userName(u.operatorId))
        val extra = when (u.kind) {
            Kind.MATERIAL -> obj("unit_of_measure" to item.str("unit_of_measure"))
            Kind.SERVICE -> obj("added_at" to u.usedAt.iso(), "added_by_name" to userName(u.operatorId))
        }
        return JsonObject(common + extra)
    }

    private fun sees(user: User, all: Boolean, ownerId: Int) = ownerId == user.id || (all && user.isAdmin)

    private fun mayEdit(user: User, ownerId: Int) {
        if (ownerId != user.id && !user.isAdmin) fail(403, "Operazione non consentita")
    }

    private fun quantity(body: JsonObject) = body.dbl("quantity")?.takeIf { it > 0 } ?: fail(400, "Quantità non valida")

    fun addUsage(kind: Kind, user: User, body: JsonObject): JsonElement {
        val j = job(body.int("job_id") ?: fail(400, "job_id mancante"))
        val item = item(kind, body.int(kind.idKey) ?: fail(400, "${kind.idKey} mancante"))
        if (item.bool("is_active") == false) fail(400, "${kind.notFound.substringBefore(' ')} non attivo")
        val u = Usage(newId(), kind, j.id, item.int("id")!!, user.id, quantity(body), item.dbl("unit_price") ?: 0.0,
            body.str("notes"), now())
        usages += u
        return usageJson(u)
    }

    fun jobUsages(kind: Kind, user: User, jobId: Int, all: Boolean): JsonElement {
        job(jobId)
        return usages.filter { it.kind == kind && it.jobId == jobId && sees(user, all, it.operatorId) }.map(::usageJson).toJson()
    }

    fun dailyUsages(kind: Kind, user: User, date: String?, all: Boolean): JsonElement {
        val day = date?.let(::parseDate) ?: now().localDate()
        return usages.filter { it.kind == kind && it.usedAt.localDate() == day && sees(user, all, it.operatorId) }
            .map(::usageJson).toJson()
    }

    private fun usage(kind: Kind, id: Int) = usages.firstOrNull { it.kind == kind && it.id == id } ?: fail(404, "Utilizzo non trovato")

    fun updateUsage(kind: Kind, user: User, id: Int, body: JsonObject): JsonElement {
        val u = usage(kind, id)
        mayEdit(user, u.operatorId)
        u.quantity = quantity(body)
        if (body.containsKey("notes")) u.notes = body.str("notes")
        return usageJson(u)
    }

    fun deleteUsage(kind: Kind, user: User, id: Int): JsonElement {
        val u = usage(kind, id)
        mayEdit(user, u.operatorId)
        usages.remove(u)
        return obj("message" to "Utilizzo eliminato", "success" to true)
    }

    // ---------------- time ----------------

    fun entryJson(e: TimeEntry): JsonObject {
        val j = jobs.firstOrNull { it.id == e.jobId }
        val wt = e.workTypeId?.let { id -> workTypes.firstOrNull { it.int("id") == id } }
        return obj("id" to e.id, "job_id" to e.jobId, "operator_id" to e.operatorId, "work_type_id" to e.workTypeId,
            "start_work" to e.start.iso(), "end_work" to e.end?.iso(), "start_break" to e.startBreak?.iso(),
            "end_break" to e.endBreak?.iso(), "total_work_minutes" to e.workMinutes, "total_break_minutes" to e.breakMinutes,
            "notes" to e.notes,
            "job" to j?.let { obj("id" to it.id, "title" to it.seed.str("title"), "job_code" to it.code) },
            "work_type" to wt, "operator_name" to userName(e.operatorId),
            "status" to when { !e.open -> "completed"; e.breakSince != null -> "on_break"; else -> "working" },
            "current_break_start" to e.breakSince?.iso(), "job_title" to j?.seed?.str("title"), "job_code" to j?.code,
            "work_type_name" to wt?.str("name"), "created_at" to e.createdAt.iso(), "updated_at" to e.updatedAt.iso())
    }

    private fun openEntry(user: User) = entries.firstOrNull { it.operatorId == user.id && it.open }

    private fun minutes(from: Instant, to: Instant) = Duration.between(from, to).toMinutes().toInt()

    fun startWork(user: User, body: JsonObject): JsonElement {
        val j = job(body.int("job_id") ?: fail(400, "job_id mancante"))
        val wt = body.int("work_type_id")?.let { workType(it).int("id") }
        if (openEntry(user) != null) fail(400, "Hai già una sessione di lavoro attiva")
        val e = TimeEntry(newId(), j.id, user.id, wt, now(), now())
        entries += e
        return entryJson(e)
    }

    fun active(user: User): JsonElement = entryJson(openEntry(user) ?: fail(404, "Nessuna sessione attiva"))

    fun startBreak(user: User): JsonElement {
        val e = openEntry(user) ?: fail(404, "Nessuna sessione attiva")
        if (e.breakSince != null) fail(400, "Sei già in pausa")
        e.breakSince = now(); e.startBreak = e.breakSince; e.endBreak = null; e.updatedAt = now()
        return entryJson(e)
    }

    private fun closeBreak(e: TimeEntry) {
        val since = e.breakSince ?: return
        e.breakMinutes += minutes(since, now())
        e.endBreak = now(); e.breakSince = null; e.updatedAt = now()
    }

    fun endBreak(user: User): JsonElement {
        val e = openEntry(user) ?: fail(404, "Nessuna sessione attiva")
        if (e.breakSince == null) fail(400, "Non sei in pausa")
        closeBreak(e)
        return entryJson(e)
    }

    fun endWork(user: User, body: JsonObject): JsonElement {
        val e = openEntry(user) ?: fail(404, "Nessuna sessione attiva")
        closeBreak(e)
        e.end = now()
        e.workMinutes = maxOf(0, minutes(e.start, now()) - e.breakMinutes)
        body.str("notes")?.let { e.notes = it }
        e.updatedAt = now()
        return entryJson(e)
    }

    fun daily(user: User, date: String?, all: Boolean): JsonElement {
        val day = date?.let(::parseDate) ?: now().localDate()
        return entries.filter { it.start.localDate() == day && sees(user, all, it.operatorId) }.map(::entryJson).toJson()
    }

    fun jobEntries(user: User, jobId: Int, all: Boolean): JsonElement {
        job(jobId)
        return entries.filter { it.jobId == jobId && sees(user, all, it.operatorId) }.map(::entryJson).toJson()
    }

    fun openSessions(user: User): JsonElement = entries.filter { it.operatorId == user.id && it.open }.map(::entryJson).toJson()

    fun manualEntry(user: User, body: JsonObject): JsonElement {
        val j = job(body.int("job_id") ?: fail(400, "job_id mancante"))
        val wt = workType(body.int("work_type_id") ?: fail(400, "work_type_id mancante")).int("id")
        val day = parseDate(body.str("date"))
        val total = (body.int("hours") ?: 0) * 60 + (body.int("minutes") ?: 0)
        if (total <= 0 || (body.int("hours") ?: 0) < 0 || (body.int("minutes") ?: 0) < 0) fail(400, "Durata non valida")
        val start = day.atTime(LocalTime.of(8, 0)).atZone(ZoneId.systemDefault()).toInstant()
        val e = TimeEntry(newId(), j.id, user.id, wt, start, now())
        e.end = start.plusSeconds(total * 60L); e.workMinutes = total; e.notes = body.str("notes")
        entries += e
        return entryJson(e)
    }

    fun updateEntry(user: User, id: Int, body: JsonObject): JsonElement {
        val e = entries.firstOrNull { it.id == id } ?: fail(404, "Registrazione non trovata")
        mayEdit(user, e.operatorId)
        if (e.open) fail(400, "Impossibile modificare una registrazione in corso")
        body.int("work_type_id")?.let { e.workTypeId = workType(it).int("id") }
        if (body.containsKey("notes")) e.notes = body.str("notes")
        body.int("total_work_minutes")?.let {
            if (it < 0) fail(400, "Durata non valida")
            e.workMinutes = it
            e.end = e.start.plusSeconds((it + e.breakMinutes) * 60L)
        }
        e.updatedAt = now()
        return entryJson(e)
    }

    // ---------------- notifications ----------------

    fun registerDevice(user: User, body: JsonObject): JsonElement {
        val token = body.str("device_token")?.trim().orEmpty()
        if (token.isEmpty()) fail(400, "device_token mancante")
        deviceTokens[token] = user.id
        return obj("success" to true, "message" to "Dispositivo registrato")
    }

    fun unregisterDevice(token: String): JsonElement {
        deviceTokens.remove(token)
        return obj("message" to "Dispositivo rimosso", "success" to true)
    }

    fun preferences(user: User): JsonObject = prefs[user.id] ?: JsonObject(prefDefaults + obj("user_id" to user.id))

    fun updatePreferences(user: User, patch: JsonObject): JsonElement {
        val allowed = mapOf(
            "break_alert_threshold_minutes" to listOf(0, 15, 30, 45, 60, 90),
            "no_work_alert_threshold_minutes" to (0..60).toList(),
            "shift_start_reminder_minutes" to listOf(0, 5, 10, 15, 20, 30),
            "shift_end_reminder_minutes" to listOf(0, 5, 10, 15, 20, 30),
        )
        val merged = preferences(user).toMutableMap()
        for ((key, _) in patch) {
            if (key !in prefDefaults) continue
            merged[key] = if (key in allowed) {
                JsonPrimitive(patch.int(key)?.takeIf { it in allowed.getValue(key) } ?: fail(400, "Valore non valido per $key"))
            } else {
                JsonPrimitive(patch.bool(key) ?: fail(400, "Valore non valido per $key"))
            }
        }
        return JsonObject(merged).also { prefs[user.id] = it }
    }
}
