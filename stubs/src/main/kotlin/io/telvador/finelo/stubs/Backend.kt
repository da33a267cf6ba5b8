// The stand-in for the app's backend: one MockWebServer whose dispatcher answers the endpoints that
// the app's repositories call, over an in-memory store seeded from seed.json. Sign-in keeps the
// accounts as registered and hands out random tokens.
package io.telvador.finelo.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.net.InetAddress
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlinx.serialization.json.double
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Account(val id: String, var email: String, var username: String, val password: String) {
    var firstName = ""
    val payments = mutableListOf<JsonObject>()
    val savedCertificates = mutableSetOf<String>()
    var onboardingStep = "ENTRY"
    var onboardingCompleted = false
    var trialUnlockAt: Long? = null
    /** The trial end given at registration: no scheduled trial goes beyond it. */
    var trialEnd = 0L
    var paidUntil: Long? = null
    var activated = false
    var balance = 10_000.0
    var points = 0
    val questProgress = mutableMapOf<String, Int>()
    val positions = CopyOnWriteArrayList<Position>()
    var lessonAudio = true
    val startedLessons = mutableSetOf<Long>()
    val savedLessons = mutableSetOf<Long>()
    val issuedCertificates = mutableSetOf<String>()
    val taskProgress = mutableMapOf<String, JsonObject>()
    var oneTimePurchased = false
    val certificateNames = mutableMapOf<String, String>()
    val surveys = CopyOnWriteArrayList<JsonObject>()
    val mentorChat = CopyOnWriteArrayList<JsonObject>()
    val completedTasks = mutableSetOf<String>()
    val readChapters = mutableSetOf<String>()
    val completedBooks = mutableSetOf<String>()
    val ratings = mutableMapOf<String, Int>()
    var quiz: JsonObject? = null
    val activityDays = sortedSetOf<Long>()
    val achievements = mutableSetOf<String>()
    val completedLessons = mutableSetOf<Long>()
}

class Position(val id: String, val symbol: String, val type: String, val quantity: Double, val openPrice: Double)

class ApiError(val code: Int, message: String) : Exception(message)

/** One request as the handlers see it. */
class Call(val request: RecordedRequest, val body: JsonElement?, private val backend: Backend) {
    fun query(name: String): String = request.requestUrl!!.queryParameter(name) ?: throw ApiError(400, "missing $name")
    fun field(name: String): JsonPrimitive = body!!.jsonObject[name]?.jsonPrimitive ?: throw ApiError(400, "missing $name")
    val user: Account get() = backend.userOf(request) ?: throw ApiError(401, "not signed in")
}

class Backend(seed: JsonObject = loadSeed()) : Dispatcher() {
    private val server = MockWebServer()
    private val store = seed.toMutableMap()
    private val accounts = CopyOnWriteArrayList<Account>()

    /** The mail the backend would send: the last code sent to each address. */
    val mails = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, Account>()

    /** Analytics events posted by the app, in order, for runs and tests to read. */
    val events = CopyOnWriteArrayList<JsonObject>()

    /** Every call answered, as "METHOD /path", for runs and tests to read. */
    val calls = CopyOnWriteArrayList<String>()

    fun start(port: Int = 0): String {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return server.url("/").toString()
    }

    fun stop() = server.shutdown()

    /** Changes a seeded value, as the backend's operators would. */
    fun put(key: String, value: JsonElement) {
        store[key] = value
    }

    /** Each asset's market price, moving in a random walk while a price stream runs. */
    private val marketPrices = ConcurrentHashMap(list("assets").associate { it.str("symbol") to it.jsonObject.getValue("price").jsonPrimitive.double })

    /** Endpoints ("POST /auth/register") that answer 503, as during an outage. */
    val outages: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun account(email: String): Account? = accounts.find { it.email == email }

    /** Records that [email] finished lesson [lessonId] today, as the lesson service would. */
    fun completeLesson(email: String, lessonId: Long) {
        val user = account(email)!!
        user.completedLessons.add(lessonId)
        user.activityDays.add(java.time.LocalDate.now(ZoneOffset.UTC).toEpochDay())
        user.points += 10
        user.questProgress.merge("three_lessons", 1, Int::plus)
    }

    /** The app's `lesson_completed` event, signed and naming a lesson held here, is the lesson service's report. */
    private fun lessonCompleted(call: Call) {
        val event = call.body!!.jsonObject
        if (event.str("name") != "lesson_completed") return
        val user = userOf(call.request) ?: return
        val lessonId = event["params"]?.jsonObject?.get("lesson")?.jsonPrimitive?.content?.toLongOrNull() ?: return
        if (list("lessons").any { it.jsonObject.getValue("id").jsonPrimitive.long == lessonId }) completeLesson(user.email, lessonId)
    }

    /** Purchases Google Play has taken payment for: token to product. Only tests record them. */
    private val playPurchases = ConcurrentHashMap<String, String>()

    fun recordPlayPurchase(purchaseToken: String, productId: String) {
        playPurchases[purchaseToken] = productId
    }

    /** Records a purchase of [plan] for [email] lasting [days], as the billing service would report it. */
    fun recordPurchase(email: String, amount: Double, days: Int) {
        val user = account(email)!!
        val now = System.currentTimeMillis()
        user.paidUntil = maxOf(user.paidUntil ?: now, now) + days * 24L * 3600 * 1000
        user.payments.add(obj("id" to "pay-${user.payments.size + 1}", "amount" to amount, "currency" to "USD", "paidAtMillis" to now, "reportId" to "report-${user.payments.size + 1}"))
    }

    fun userOf(request: RecordedRequest): Account? =
        request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath.trimEnd('/')
        val body = request.body.readUtf8().takeIf { it.isNotEmpty() }?.let { Json.parseToJsonElement(it) }
        calls.add("${request.method} $path")
        return try {
            if ("${request.method} $path" in outages) throw ApiError(503, "service unavailable")
            if (path == "/prices") return MockResponse().withWebSocketUpgrade(PriceStream(request.requestUrl!!.queryParameter("symbols")))
            if (path == "/payments/report") return MockResponse().setHeader("Content-Type", "application/pdf").setBody(report(Call(request, body, this)))
            val handler = routes["${request.method} $path"] ?: throw ApiError(404, "no such endpoint")
            MockResponse().setHeader("Content-Type", "application/json").setBody(handler(Call(request, body, this)).toString())
        } catch (e: ApiError) {
            MockResponse().setResponseCode(e.code).setBody(e.message.orEmpty())
        } catch (e: RuntimeException) {
            // A request without the body or fields an endpoint needs.
            MockResponse().setResponseCode(400).setBody(e.toString())
        }
    }

    private fun list(key: String): JsonArray = store.getValue(key).jsonArray

    private val routes: Map<String, (Call) -> JsonElement> = mapOf(
        "GET /geo" to { _ -> store.getValue("geo") },
        "GET /config/flags" to { _ -> store.getValue("flags") },
        "GET /features/test" to { _ -> store.getValue("testFeature") },
        "POST /analytics/events" to { call -> lessonCompleted(call); events.add(call.body!!.jsonObject); ok() },
        "GET /analytics/events" to { _ -> JsonArray(events) },
        "POST /auth/register" to { call -> register(call) },
        "POST /auth/login" to { call -> login(call) },
        "GET /auth/session" to { call -> obj("user" to (call.query("expiry").toLong() > 0 && userOf(call.request) != null)) },
        "GET /auth/username" to { call -> obj("available" to accounts.none { it.username.equals(call.query("name"), true) }) },
        "POST /subscription/trial" to { call -> call.user.trialUnlockAt = minOf(call.field("unlockAt").long, call.user.trialEnd); ok() },
        "GET /profile" to { call -> profile(call.user) },
        "POST /profile/name" to { call -> call.user.firstName = call.field("name").content; profile(call.user) },
        "POST /profile/username" to { call ->
            val name = call.field("username").content
            if (accounts.any { it.username.equals(name, true) }) throw ApiError(409, "username taken")
            call.user.username = name
            ok()
        },
        "POST /profile/email/request" to { call ->
            val email = call.field("email").content
            if (account(email) != null) throw ApiError(409, "email in use")
            mails[email] = (100000..999999).random().toString()
            ok()
        },
        "POST /profile/email/confirm" to { call ->
            val email = call.field("email").content
            if (mails[email] != call.field("code").content) throw ApiError(400, "wrong code")
            call.user.email = email
            ok()
        },
        "GET /profile/tests" to { call -> JsonArray(list("tests").map { it.with("score" to call.user.completedLessons.size * 10) }) },
        "GET /pathways" to { call ->
            JsonArray(list("pathways").map { p ->
                val progress = pathway(call.user, p.str("id")).getValue("progress").jsonPrimitive.double
                obj("id" to p.str("id").toLong(), "title" to p.str("title"), "progress" to (progress * 100).toInt())
            })
        },
        "GET /certificates" to { call -> JsonArray(list("certificates").map { certificate(call.user, it) }) },
        "GET /certificates/details" to { call ->
            val cert = list("certificates").firstOrNull { it.str("id") == call.query("id") } ?: throw ApiError(404, "no such certificate")
            obj("id" to cert.str("id"), "title" to cert.str("title"), "pillar" to call.query("pillar"), "holder" to call.user.username, "link" to "https://certificates.example/${cert.str("id")}/${call.user.id}")
        },
        "POST /certificates/save" to { call -> call.user.savedCertificates.add(call.field("id").content); ok() },
        "GET /subscriptions" to { call -> JsonArray(listOf(subscription(call.user))) },
        "GET /subscription/reports" to { call -> JsonArray(call.user.payments.map { obj("id" to it.str("reportId"), "title" to "Payment ${it.str("id")}", "periodMillis" to it.getValue("paidAtMillis")) }) },
        "GET /payments" to { call -> JsonArray(call.user.payments) },
        "GET /subscription" to { call -> subscription(call.user) },
        "POST /subscription/activation" to { call -> call.user.activated = isActive(call.user); subscription(call.user) },
        "GET /quests" to { call ->
            JsonArray(list("quests").map { q ->
                val progress = call.user.questProgress[q.str("id")] ?: 0
                q.with("progress" to progress, "completed" to (progress >= q.jsonObject.getValue("target").jsonPrimitive.long))
            })
        },
        "GET /courses" to { _ -> store.getValue("courses") },
        "GET /courses/list" to { call ->
            val locked = when (call.query("filter")) { "open" -> false; "locked" -> true; else -> null }
            JsonArray(courses().filter { c -> c.str("level") == call.query("level") && (locked == null || c.isLocked() == locked) })
        },
        "GET /courses/details" to { call -> courses().firstOrNull { it.str("id") == call.query("id") } ?: throw ApiError(404, "no such course") },
        "POST /courses/achievement" to { call -> call.user.achievements.add(call.field("achievementId").content); ok() },
        "GET /assets" to { _ -> JsonArray(list("assets").map { it.with("price" to marketPrices[it.str("symbol")]) }) },
        "GET /assets/one" to { call -> asset(call.request, call.query("symbol")) },
        "POST /orders" to { call -> order(call) },
        "POST /positions/close" to { call ->
            val position = call.user.positions.firstOrNull { it.id == call.field("positionId").content } ?: throw ApiError(404, "no such position")
            val price = marketPrices.getValue(position.symbol)
            val gain = if (position.type == "LONG") price - position.openPrice else position.openPrice - price
            call.user.positions.remove(position)
            call.user.balance += position.quantity * (position.openPrice + gain)
            asset(call.request, position.symbol)
        },
        "GET /portfolio" to { call ->
            val held = call.user.positions.groupBy { it.symbol }.map { (symbol, positions) ->
                val count = positions.sumOf { it.quantity }
                obj("id" to assetJson(symbol).str("id"), "symbol" to symbol, "name" to assetJson(symbol).str("name"), "count" to count, "total" to count * marketPrices.getValue(symbol))
            }
            obj("cash" to call.user.balance, "assets" to held)
        },
        "GET /banner" to { _ -> store.getValue("banner") },
        "GET /guides" to { call -> obj("content" to (store.getValue("guides").jsonObject[call.query("type")] ?: throw ApiError(404, "no such guide"))) },
        "GET /lessons/content" to { call ->
            val lesson = list("lessons").firstOrNull { it.str("id") == call.query("id") } ?: throw ApiError(404, "no such lesson")
            lesson.with("id" to lesson.str("id"))
        },
        "GET /lessons/review" to { call -> store.getValue("reviews").jsonObject[call.query("lessonId")] ?: throw ApiError(404, "no review") },
        "GET /profile/audio" to { call -> obj("enabled" to call.user.lessonAudio) },
        "POST /profile/audio" to { call -> call.user.lessonAudio = call.field("enabled").boolean; ok() },
        "GET /leaderboard" to { call ->
            val ranked = accounts.sortedByDescending { it.points }
            obj(
                "id" to call.query("id"),
                "entries" to ranked.mapIndexed { i, a -> obj("rank" to i + 1, "username" to a.username, "points" to a.points) },
                "userRank" to userOf(call.request)?.let { ranked.indexOf(it) + 1 },
            )
        },
        "POST /quiz/load" to { call -> call.body!!.jsonObject.with("score" to null).also { call.user.quiz = it } },
        "GET /quiz/result" to { call ->
            val quiz = call.user.quiz ?: throw ApiError(404, "no quiz")
            quiz.with("score" to call.user.completedLessons.size * 10).also { call.user.quiz = it }
        },
        "GET /pathways/one" to { call -> pathway(call.user, call.query("id")) },
        "POST /pathways/lesson/start" to { call -> call.user.startedLessons.add(call.field("lessonId").content.toLong()); ok() },
        "POST /pathways/lesson/save" to { call -> call.user.savedLessons.add(call.field("lessonId").content.toLong()); ok() },
        "GET /certificates/pathway" to { call -> pathway(call.user, call.query("id")).getValue("certificate") },
        "POST /certificates/claim" to { call ->
            val id = call.field("pathwayId").content
            val path = pathway(call.user, id)
            if (path.getValue("certificate").str("status") != "READY") throw ApiError(409, "pathway not finished")
            call.user.issuedCertificates.add(id)
            call.user.certificateNames["pathway-$id"] = call.field("name").content
            obj("isNew" to true, "lessonId" to "", "pathwayId" to id, "pathwayTitle" to path.str("name"), "resourceUrl" to certificateUrl(call.user, id))
        },
        "POST /certificates/pathway/save" to { call -> call.user.savedCertificates.add("pathway-" + call.field("pathwayId").content); ok() },
        "GET /learning-paths" to { _ -> store.getValue("learningPaths") },
        "GET /learning-paths/one" to { call -> list("learningPaths").firstOrNull { it.str("id") == call.query("id") } ?: throw ApiError(404, "no such path") },
        "GET /challenges" to { _ -> JsonArray(list("challenges").map { c -> obj("id" to c.str("id"), "title" to c.str("title"), "subtitle" to c.str("subtitle"), "difficulty" to c.str("difficulty")) }) },
        "GET /challenges/details" to { call ->
            val c = challenge(call.query("id"))
            obj("description" to c.str("description"), "xp" to c.getValue("xp"), "learnItems" to c.getValue("learnItems"),
                "quizItems" to c.getValue("tasks").jsonArray.map { it.str("title") })
        },
        "GET /challenges/active" to { call ->
            val c = challenge(call.query("id"))
            obj("challengeId" to c.str("id"), "title" to c.str("title"), "tasks" to c.getValue("tasks").jsonArray.map { t ->
                val key = "${c.str("id")}/${t.str("taskId")}"
                val saved = call.user.taskProgress[key] ?: obj("taskId" to t.str("taskId"), "title" to t.str("title"), "progress" to 0, "status" to "NOT_STARTED")
                if (key in call.user.completedTasks) saved.with("progress" to 100, "status" to "COMPLETED") else saved
            })
        },
        "POST /challenges/task" to { call -> call.user.taskProgress["${call.query("id")}/${call.field("taskId").content}"] = call.body!!.jsonObject; ok() },
        "GET /challenges/questions" to { call -> task(call.query("id"), call.query("task")).getValue("questions") },
        "POST /challenges/complete" to { call ->
            task(call.field("challengeId").content, call.field("taskId").content)
            call.user.completedTasks.add("${call.field("challengeId").content}/${call.field("taskId").content}")
            call.user.points += 20
            ok()
        },
        "GET /books" to { _ -> JsonArray(list("books").map(::bookSummary)) },
        "GET /books/bestsellers" to { _ -> JsonArray(list("books").filter { it.jsonObject["bestseller"]?.jsonPrimitive?.boolean == true }.map(::bookSummary)) },
        "GET /books/details" to { call ->
            val book = book(call.query("id"))
            obj("id" to book.str("id"), "chapters" to book.getValue("chapters").jsonArray.map { ch ->
                obj("id" to ch.str("id"), "title" to ch.str("title"), "isRead" to ("${book.str("id")}/${ch.str("id")}" in call.user.readChapters))
            })
        },
        "GET /books/chapter" to { call ->
            val chapter = book(call.query("id")).getValue("chapters").jsonArray.firstOrNull { it.str("id") == call.query("chapter") } ?: throw ApiError(404, "no such chapter")
            obj("text" to chapter.str("text"))
        },
        "GET /books/progress" to { call -> JsonArray(call.user.readChapters.filter { it.startsWith(call.query("id") + "/") }.map { JsonPrimitive(it.substringAfter('/')) }) },
        "POST /books/progress" to { call -> call.user.readChapters.add("${call.field("bookId").content}/${call.field("chapterId").content}"); ok() },
        "POST /books/completed" to { call -> call.user.completedBooks.add(book(call.field("bookId").content).str("id")); ok() },
        "POST /books/rating" to { call -> call.user.ratings[book(call.field("bookId").content).str("id")] = call.field("rating").content.toInt(); ok() },
        "GET /subscription/offers" to { _ -> store.getValue("offers") },
        "POST /subscription/purchase" to { call ->
            val product = call.field("productId").content
            // Each recorded purchase is accepted once.
            if (!playPurchases.remove(call.field("purchaseToken").content, product)) throw ApiError(402, "purchase not paid")
            val offer = list("offers").first { it.str("id") == product }
            if (product.endsWith("_onetime")) {
                call.user.oneTimePurchased = true
                call.user.payments.add(obj("id" to "pay-${call.user.payments.size + 1}", "amount" to offer.jsonObject.getValue("amount"), "currency" to "USD",
                    "paidAtMillis" to System.currentTimeMillis(), "reportId" to "report-${call.user.payments.size + 1}"))
            } else {
                recordPurchase(call.user.email, offer.jsonObject.getValue("amount").jsonPrimitive.double, 30)
            }
            subscription(call.user)
        },
        "POST /subscription/onetime" to { call ->
            if (!call.user.oneTimePurchased) throw ApiError(402, "one-time offer not bought")
            call.user.paidUntil = System.currentTimeMillis() + 365L * 24 * 3600 * 1000
            ok()
        },
        "POST /subscription/restore" to { call -> subscription(call.user) },
        "GET /streak/status" to { call -> streak(call.user, System.currentTimeMillis() / 1000) },
        "GET /streak/details" to { call -> obj("longest" to longestStreak(call.user.activityDays), "total" to call.user.activityDays.size) },
        "GET /streak/days" to { call ->
            val month = java.time.LocalDate.parse(call.query("date"), java.time.format.DateTimeFormatter.ofPattern("MM-dd-yyyy"))
            JsonArray(call.user.activityDays.map { java.time.LocalDate.ofEpochDay(it) }
                .filter { it.year == month.year && it.month == month.month }.map { JsonPrimitive(it.toString()) })
        },
        "GET /streak/info" to { call ->
            val days = streak(call.user, System.currentTimeMillis() / 1000).getValue("days")
            obj("kind" to "LEARNING", "label" to "Learning streak", "count" to days)
        },
        "GET /certificates/courses" to { call ->
            JsonArray(list("certificates").map { cert ->
                val item = certificate(call.user, cert)
                obj("certificateId" to cert.str("id"), "courseId" to cert.str("course"), "courseName" to cert.str("title"),
                    "imageUrl" to "https://certificates.example/${cert.str("id")}.png", "status" to item.str("status"))
            })
        },
        "POST /certificates/course/claim" to { call ->
            val cert = list("certificates").firstOrNull { it.str("course") == call.field("courseId").content } ?: throw ApiError(404, "no certificate")
            if (certificate(call.user, cert).str("status") == "locked") throw ApiError(409, "course not started")
            call.user.savedCertificates.add(cert.str("id"))
            call.body!!.jsonObject["fullName"]?.jsonPrimitive?.contentOrNull?.let { call.user.certificateNames[cert.str("id")] = it }
            ok()
        },
        "POST /certificates/rename" to { call -> call.user.certificateNames[call.field("certificateId").content] = call.field("name").content; ok() },
        "GET /surveys" to { call -> JsonArray(call.user.surveys.filter { it.str("kind") == call.query("kind") }) },
        "POST /surveys" to { call -> call.user.surveys.add(call.body!!.jsonObject); ok() },
        "GET /mentor/chat" to { call -> JsonArray(call.user.mentorChat) },
        "POST /mentor/messages" to { call ->
            val text = call.field("text").content
            call.user.mentorChat.add(obj("fromMentor" to false, "text" to text))
            call.user.mentorChat.add(obj("fromMentor" to true, "text" to mentorReply(text)))
            JsonArray(call.user.mentorChat)
        },
        "GET /onboarding" to { call -> onboarding(call.user) },
        "POST /onboarding/step" to { call -> call.user.onboardingStep = call.field("step").content; onboarding(call.user) },
        "POST /onboarding/complete" to { call -> call.user.onboardingCompleted = true; onboarding(call.user) },
        "GET /onboarding/skills" to { _ -> list("skills") },
        "GET /streak" to { call -> streak(call.user, call.query("at").toLong()) },
        "GET /achievements" to { call ->
            JsonArray(list("achievements").map { a -> a.with("unlocked" to (a.str("id") in call.user.achievements)) })
        },
        "GET /lessons" to { call ->
            JsonArray(list("lessons").map { l -> l.with("completed" to (l.jsonObject.getValue("id").jsonPrimitive.long in call.user.completedLessons)) })
        },
    )

    private fun register(call: Call): JsonElement {
        val email = call.field("email").content
        val username = call.field("username").content
        if (account(email) != null || accounts.any { it.username.equals(username, true) }) {
            throw ApiError(409, "account exists")
        }
        val account = Account((accounts.size + 1).toString(), email, username, call.field("password").content)
        account.trialEnd = System.currentTimeMillis() + TRIAL_MILLIS
        accounts.add(account)
        return obj("unlockAt" to account.trialEnd.toString(), "token" to newToken(account))
    }

    private fun login(call: Call): JsonElement {
        val account = account(call.field("email").content)
        if (account == null || account.password != call.field("password").content) throw ApiError(401, "wrong email or password")
        return obj("userId" to account.id, "token" to newToken(account), "username" to account.username, "email" to account.email, "expiresInMillis" to SESSION_MILLIS, "language" to "en")
    }

    private fun assetJson(symbol: String) = list("assets").firstOrNull { it.str("symbol") == symbol } ?: throw ApiError(404, "no such asset")

    private fun asset(request: RecordedRequest, symbol: String): JsonObject {
        val positions = userOf(request)?.positions?.filter { it.symbol == symbol }.orEmpty()
        return assetJson(symbol).with(
            "price" to marketPrices[symbol],
            "positions" to positions.map { obj("id" to it.id, "type" to it.type, "quantity" to it.quantity, "openPrice" to it.openPrice) },
        )
    }

    /** A buy opens a long position and a sell a short one, each paid for from the cash; answers the asset. */
    private fun order(call: Call): JsonElement {
        val user = call.user
        val total = call.field("total").double
        if (total <= 0 || total > user.balance) throw ApiError(422, "amount out of range")
        val price = call.field("price").double
        val type = if (call.field("side").content == "BUY") "LONG" else "SHORT"
        user.balance -= total
        user.positions.add(Position("pos-${user.positions.size + 1}-${System.nanoTime()}", call.field("symbol").content, type, total / price, price))
        user.achievements.add("first_trade")
        user.questProgress.merge("first_trade", 1, Int::plus)
        return asset(call.request, call.field("symbol").content)
    }

    /** Sends a price tick for each asked symbol (every asset when none) every 100 ms, until closed. */
    private inner class PriceStream(symbols: String?) : WebSocketListener() {
        private val symbols = symbols?.split(',')?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() } ?: marketPrices.keys.toList()
        @Volatile private var open = true

        override fun onOpen(webSocket: WebSocket, response: Response) {
            thread(isDaemon = true) {
                val end = System.currentTimeMillis() + 10 * 60_000
                while (open && System.currentTimeMillis() < end) {
                    for (symbol in symbols) {
                        val price = marketPrices.compute(symbol) { _, p -> p!! * (1 + (Random.nextDouble() - 0.5) / 100) }!!
                        webSocket.send(obj("symbol" to symbol, "price" to price, "buyPrice" to price * 1.001, "sellPrice" to price * 0.999).toString())
                    }
                    Thread.sleep(100)
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            open = false
            webSocket.close(code, reason)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            open = false
        }
    }

    /** The mentor's answer: it takes up the question's main words and points to a first step. */
    private fun mentorReply(question: String): String {
        val topic = question.split(Regex("\\W+")).filter { it.length > 3 }.maxByOrNull { it.length }
        return if (topic == null) "Tell me more about what you want to do with your money."
        else "Good question about ${topic.lowercase()}. Write down what it costs you each month, then we can plan the next step."
    }

    private fun longestStreak(days: Set<Long>): Int = days.maxOfOrNull { start ->
        if (start - 1 in days) 0 else generateSequence(start) { it + 1 }.takeWhile { it in days }.count()
    } ?: 0

    private fun certificateUrl(user: Account, pathwayId: String) = "https://certificates.example/pathway-$pathwayId/${user.id}.pdf"

    /** A pathway with each lesson's status for [user], and its certificate: ready once every lesson is done. */
    private fun pathway(user: Account, id: String): JsonObject {
        val path = list("pathways").firstOrNull { it.str("id") == id } ?: throw ApiError(404, "no such pathway")
        val lessons = list("lessons").associateBy { it.jsonObject.getValue("id").jsonPrimitive.long }
        var total = 0
        var done = 0
        val chapters = path.jsonObject.getValue("chapters").jsonArray.map { chapter ->
            chapter.with("lessons" to chapter.jsonObject.getValue("lessons").jsonArray.map { idElement ->
                val lessonId = idElement.jsonPrimitive.long
                val status = when (lessonId) {
                    in user.completedLessons -> "COMPLETED"
                    in user.startedLessons -> "IN_PROGRESS"
                    else -> "LOCKED"
                }
                total++
                if (status == "COMPLETED") done++
                obj("id" to lessonId.toString(), "name" to lessons.getValue(lessonId).str("title"), "chapterName" to chapter.str("name"), "status" to status)
            })
        }
        val status = when {
            id in user.issuedCertificates -> "ISSUED"
            done == total -> "READY"
            done > 0 -> "IN_PROGRESS"
            else -> "IDLE"
        }
        val url = if (status == "ISSUED") certificateUrl(user, id) else null
        return obj(
            "id" to id, "name" to path.str("title"), "progress" to done.toDouble() / total,
            "certificate" to obj("status" to status, "url" to url), "content" to obj("chapters" to chapters),
        )
    }

    private fun challenge(id: String) = list("challenges").firstOrNull { it.str("id") == id }?.jsonObject ?: throw ApiError(404, "no such challenge")

    private fun task(challengeId: String, taskId: String) =
        challenge(challengeId).getValue("tasks").jsonArray.firstOrNull { it.str("taskId") == taskId }?.jsonObject ?: throw ApiError(404, "no such task")

    private fun book(id: String) = list("books").firstOrNull { it.str("id") == id }?.jsonObject ?: throw ApiError(404, "no such book")

    private fun bookSummary(book: JsonElement) =
        JsonObject(book.jsonObject.filterKeys { it in setOf("id", "title", "author", "coverUrl", "category", "rating") })

    private fun profile(user: Account) = obj(
        "id" to user.id, "username" to user.username, "email" to user.email, "firstName" to user.firstName,
        "balance" to user.balance, "points" to user.points,
    )

    /** A course's certificate is claimed once saved, available once its course has a finished lesson, else locked. */
    private fun certificate(user: Account, cert: JsonElement): JsonObject {
        val status = when {
            cert.str("id") in user.savedCertificates -> "claimed"
            user.completedLessons.isNotEmpty() -> "available"
            else -> "locked"
        }
        return obj("id" to cert.str("id"), "title" to cert.str("title"), "status" to status)
    }

    private fun courses() = store.getValue("courses").jsonObject.getValue("courses").jsonArray

    private fun JsonElement.isLocked() = jsonObject["locked"]?.jsonPrimitive?.boolean ?: false

    private fun isActive(user: Account): Boolean {
        val now = System.currentTimeMillis()
        return (user.trialUnlockAt ?: 0) > now || (user.paidUntil ?: 0) > now
    }

    private fun subscription(user: Account) = obj(
        "active" to isActive(user),
        "plan" to if ((user.paidUntil ?: 0) > System.currentTimeMillis()) "premium" else if (isActive(user)) "trial" else null,
        "expiresAtMillis" to (user.paidUntil ?: user.trialUnlockAt),
        "activated" to user.activated,
    )

    /** A one-page PDF that lists the payment of the report asked for. */
    private fun report(call: Call): String {
        val payment = call.user.payments.firstOrNull { it.str("reportId") == call.query("id") } ?: throw ApiError(404, "no such report")
        val text = "Payment ${payment.str("id")}: ${payment.str("amount")} ${payment.str("currency")}"
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 100] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "BT /F1 12 Tf 20 50 Td ($text) Tj ET".let { "<< /Length ${it.length} >>\nstream\n$it\nendstream" },
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        )
        val pdf = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = pdf.length
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return pdf.toString()
    }

    private fun newToken(account: Account) = UUID.randomUUID().toString().also { tokens[it] = account }

    private fun onboarding(user: Account) = obj("step" to user.onboardingStep, "completed" to user.onboardingCompleted)

    /** Consecutive active days up to the day of [epochSecond], or up to the day before if that day has none yet. */
    private fun streak(user: Account, epochSecond: Long): JsonObject {
        val today = Instant.ofEpochSecond(epochSecond).atZone(ZoneOffset.UTC).toLocalDate().toEpochDay()
        val extendedToday = today in user.activityDays
        var day = if (extendedToday) today else today - 1
        var days = 0
        while (day in user.activityDays) { days++; day-- }
        return obj("days" to days, "extendedToday" to extendedToday)
    }

    companion object {
        const val TRIAL_MILLIS = 3L * 24 * 3600 * 1000
        const val SESSION_MILLIS = 30L * 24 * 3600 * 1000

        fun loadSeed(): JsonObject =
            Json.parseToJsonElement(Backend::class.java.getResource("/seed.json")!!.readText()).jsonObject
    }
}

fun ok(): JsonElement = JsonObject(emptyMap())

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to json(v) })

fun json(value: Any?): JsonElement = when (value) {
    null -> kotlinx.serialization.json.JsonNull
    is JsonElement -> value
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Collection<*> -> JsonArray(value.map(::json))
    else -> JsonPrimitive(value.toString())
}

fun JsonElement.with(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(jsonObject + obj(*pairs))

fun JsonElement.str(name: String): String = jsonObject.getValue(name).jsonPrimitive.content

fun main() {
    val port = System.getProperty("finelo.stub.port", "8080").toInt()
    val url = Backend().start(port)
    println("Stand-in backend at $url")
    Thread.currentThread().join()
}
