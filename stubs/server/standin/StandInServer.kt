// Stand-in for the two servers that the app calls and that can't be had here: the career plan
// server (CCCApiServer, paths under /api/) and the account server (MSJCApiServer, paths at the
// root). One process serves both, as they share one set of students: the account server's userId is
// the studentId that the career plan login returns. Not part of the app; the field catalogue is the
// plain data file fields.tsv beside this folder.
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lowagie.text.Document
import com.lowagie.text.Font
import com.lowagie.text.Paragraph
import com.lowagie.text.pdf.PdfWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID

class StandInServer(port: Int = 0, catalogueFile: File = File("stubs/server/fields.tsv")) {

    class Field(val fieldId: Int, val fieldName: String, val fieldDescription: String)

    class Student(val studentId: Int, var emailAddress: String, var password: String, var firstName: String, var lastName: String) {
        /** fieldId to its saved valueId and value */
        val values = mutableMapOf<Int, Pair<Int, String?>>()
    }

    private class Status(val code: Int) : Exception()

    /** The fields every plan has, in the file's order; a test may empty it. */
    @Volatile var catalogue: List<Field> = catalogueFile.readLines().filter { it.isNotBlank() }.map {
        val (id, name, description) = it.split('\t')
        Field(id.toInt(), name, description)
    }
    private val students = mutableListOf<Student>()
    private val planTokens = mutableMapOf<String, Student>()
    private val accountTokens = mutableMapOf<String, Student>()
    private var nextValueId = 1
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val cccUrl get() = "http://127.0.0.1:${server.address.port}/api/"
    val msjcUrl get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): StandInServer {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
        return this
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val path = exchange.requestURI.path.trimEnd('/').split('/').drop(1)
        try {
            val answer: Any = when (exchange.requestMethod + " " + path.joinToString("/")) {
                "POST api/student/createstudent" -> createStudent(json(body))
                "POST api/student/login" -> {
                    val request = json(body)
                    val student = find(request["EmailAddress"]?.asString, request["Password"]?.asString)
                    user(student, UUID.randomUUID().toString().also { planTokens[it] = student })
                }
                "GET api/form/getCareerActionPlanForStudent" -> fields(signedIn(exchange, planTokens))
                "POST api/form/saveCareerPlanField" -> {
                    val student = signedIn(exchange, planTokens)
                    val fieldId = save(student, json(body))
                    fields(student).first { it["fieldId"] == fieldId }
                }
                "POST api/form/saveCareerPlan" -> {
                    val student = signedIn(exchange, planTokens)
                    gson.fromJson(body, Array<JsonObject>::class.java).forEach { save(student, it) }
                    fields(student)
                }
                "GET api/form/generateCareerActionPlanPdf" -> pdf(signedIn(exchange, planTokens))
                "POST auth" -> {
                    val request = json(body)
                    val student = find(request["email"]?.asString, request["password"]?.asString)
                    mapOf("token" to UUID.randomUUID().toString().also { accountTokens[it] = student })
                }
                else -> account(exchange, path, body)
            }
            if (answer is ByteArray) send(exchange, 200, answer, "application/pdf")
            else send(exchange, 200, gson.toJson(answer).toByteArray(), "application/json")
        } catch (status: Status) {
            send(exchange, status.code, gson.toJson(mapOf("StatusCode" to status.code, "Message" to "refused")).toByteArray(), "application/json")
        } catch (e: RuntimeException) {
            send(exchange, 400, ByteArray(0), "text/plain")
        }
    }

    /** auth/{userId}, GET and POST, and auth/{userId}/password/update, for the signed-in student only. */
    private fun account(exchange: HttpExchange, path: List<String>, body: String): Any {
        if (path.firstOrNull() != "auth" || path.size < 2) throw Status(404)
        val student = signedIn(exchange, accountTokens)
        if (path[1].toIntOrNull() != student.studentId) throw Status(403)
        val request = if (exchange.requestMethod == "POST") json(body) else JsonObject()
        when {
            path.size == 2 && exchange.requestMethod == "GET" -> return account(student)
            path.size == 2 -> {
                val email = request["emailAddress"].asString
                if (students.any { it !== student && it.emailAddress.equals(email, true) }) throw Status(409)
                student.firstName = request["firstName"].asString
                student.lastName = request["lastName"].asString
                student.emailAddress = email
            }
            path.drop(2) == listOf("password", "update") -> {
                val password = request["password"].asString
                if (password.isEmpty() || password != request["confirmPassword"].asString) throw Status(400)
                student.password = password
            }
            else -> throw Status(404)
        }
        return account(student)
    }

    private fun createStudent(request: JsonObject): Any {
        val email = request["emailAddress"].asString
        if (students.any { it.emailAddress.equals(email, true) }) throw Status(409)
        val student = Student(students.size + 1, email, request["password"].asString, request["firstName"].asString, "")
        students.add(student)
        return mapOf("StatusCode" to 200, "Message" to "Student created")
    }

    private fun find(email: String?, password: String?): Student =
        students.firstOrNull { it.emailAddress.equals(email, true) && it.password == password } ?: throw Status(401)

    private fun signedIn(exchange: HttpExchange, tokens: Map<String, Student>): Student =
        tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] ?: throw Status(401)

    /** Stores a CareerField or SaveRequest body's value; returns its fieldId. */
    private fun save(student: Student, field: JsonObject): Int {
        val fieldId = field["fieldId"].asInt
        if (catalogue.none { it.fieldId == fieldId }) throw Status(400)
        val value = field["value"]?.takeUnless { it.isJsonNull }?.asString
        student.values[fieldId] = Pair(student.values[fieldId]?.first ?: nextValueId++, value)
        return fieldId
    }

    private fun fields(student: Student) = catalogue.map {
        val saved = student.values[it.fieldId]
        mapOf("fieldId" to it.fieldId, "fieldName" to it.fieldName, "fieldDescription" to it.fieldDescription,
            "valueId" to (saved?.first ?: 0), "value" to (saved?.second ?: ""))
    }

    private fun user(student: Student, token: String) = account(student) + ("token" to token)

    private fun account(student: Student) = mapOf("studentId" to student.studentId,
        "firstName" to student.firstName, "lastName" to student.lastName, "emailAddress" to student.emailAddress)

    /** The student's plan as a PDF: the name, then each field's name and saved value. */
    private fun pdf(student: Student): ByteArray {
        val out = ByteArrayOutputStream()
        val document = Document()
        PdfWriter.getInstance(document, out)
        document.open()
        document.add(Paragraph("Career Action Plan", Font(Font.HELVETICA, 18f, Font.BOLD)))
        document.add(Paragraph("${student.firstName} ${student.lastName}"))
        fields(student).forEach {
            document.add(Paragraph(it["fieldName"].toString(), Font(Font.HELVETICA, 12f, Font.BOLD)))
            document.add(Paragraph(it["value"].toString()))
        }
        document.close()
        return out.toByteArray()
    }

    private fun json(body: String): JsonObject = gson.fromJson(body, JsonObject::class.java)

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
        exchange.close()
    }
}
