/*
 * Tests the bridge's privilege checks and its app, http, io, sharedStorage and db modules, sending
 * commands as applet pages through `BridgeBase`. `start` opens the startup login page,
 * `serveApplet` offers a package that the app downloads when `open` first visits it, and `call`
 * waits for the callback script while `callSync` returns the answer at once. Every answer is a
 * JSON object holding data or an error; an empty object means neither. The login applet is allowed
 * app commands that the "normal" and "restricted" applets are refused, and paths in io commands
 * resolve against the calling applet's folders.
 */
package com.tortezo.ydy

import com.google.gson.JsonObject
import com.tortezo.ydy.model.Applet
import androidx.core.content.FileProvider
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The bridge's privilege rule and its app, http, io, sharedStorage and db modules, called from applet pages. */
class BridgeTest : BridgeBase() {
    @Test
    fun restrictedAppletsAreRefusedIoAndDbAndUnknownCommandsAreNotFound() {
        // A restricted applet, downloaded when it is first opened below.
        serveApplet("bridge-restricted", "restricted")
        val (activity, login) = start()
        // The login page may query its database synchronously.
        assertEquals(1, callSync(login, "db.queryValue", """{"sql": "select 1", "args": []}""").data()!!.asInt)
        val (page, _) = open(activity, login, "tortezo-app://bridge-restricted/index.html")
        for (command in listOf("io.stat", "db.queryValue")) {
            assertEquals("permission denied", call(page, command, """{"path": "a", "sql": "select 1", "args": []}""").error())
            // The refusal is the same whatever arguments are sent and whether the command is async
            // or sync.
            assertEquals("permission denied", callSync(page, command, "{}").error())
        }
        // sharedStorage stays open to restricted applets.
        assertEquals(false, callSync(page, "sharedStorage.has", """{"key": "none"}""").data()!!.asBoolean)
        assertEquals("method not found", call(page, "utils.noSuchCall").error())
        // Unknown commands answer "method not found", even on the login page.
        assertEquals("method not found", callSync(login, "io.noSuchCall").error())
    }

    @Test
    fun appCallsAnswerByTheAppletsPrivilege() {
        // On the "sync" event, echo.js notifies "synced"; otherwise it calls back the key in
        // env.callback with the task's arguments.
        serveApplet("bridge-task", "normal", """, "tasks": {"echo": {"entry": "echo.js", "event": ["sync"]}}""",
            "echo.js" to "if (YDY.env.event == 'sync') YDY.notify('synced'); else YDY.callback(YDY.env.callback, YDY.env.args);")
        serveApplet("bridge-restricted", "restricted")
        val (activity, login) = start()
        val info = call(login, "app.getSysInfo").data()!!.asJsonObject
        assertEquals("http://localhost:8480/", info["ydyServer"].asString)
        assertEquals("international-login", info["appInfo"].asJsonObject["id"].asString)
        assertEquals(app.config.appSecret, callSync(login, "app.getAppSecret").data()!!.asString)
        assertEquals(listOf("international-affairs", "international-login"),
            call(login, "app.listApps").data()!!.asJsonArray.map { it.asJsonObject["id"].asString }.sorted())
        // Without a login, the answer carries neither data nor error.
        assertEquals(JsonObject(), call(login, "app.getLoginInfo"))
        assertEquals(0, call(login, "app.getLoginList").data()!!.asJsonArray.size())
        assertEquals(JsonObject(), call(login, "app.getAppLanguage"))
        // getUpgradeInfo makes one update query, while upgrade makes another asynchronously, so
        // the test waits for the count to reach queries + 2.
        val queries = backend.requests("/app/update/query").size
        assertEquals(JsonObject(), call(login, "app.getUpgradeInfo"))
        assertEquals(queries + 1, backend.requests("/app/update/query").size)
        call(login, "app.upgrade", "true")
        waitUntil { backend.requests("/app/update/query").size == queries + 2 }

        val (normal, _) = open(activity, login, "tortezo-app://bridge-task/index.html")
        for (command in listOf("app.getAppSecret", "app.listApps", "app.getLoginList", "app.getUpgradeInfo", "app.upgrade", "app.setAppLanguage")) {
            // A normal applet is refused each of these app commands.
            assertEquals(command, "permission denied", callSync(normal, command, "{}").error())
        }
        // runTask answers empty at once; the task itself later calls back under "echoed" with the
        // data it was given, {"n": 7}.
        assertEquals(JsonObject(), call(normal, "app.runTask", """{"task": "echo", "data": {"n": 7}, "callback": "echoed"}"""))
        assertEquals(7, result(normal, "echoed").data()!!.asJsonObject["n"].asInt)
        assertEquals(JsonObject(), call(normal, "app.sync"))
        // app.sync fires the task's "sync" event, which reaches the page as a notify event
        // carrying "synced".
        waitUntil { events(normal).any { it["event"].asString == "notify" && it["data"].asJsonObject["event"].asString == "synced" } }

        val (restricted, _) = open(activity, normal, "tortezo-app://bridge-restricted/index.html")
        for (command in listOf("app.runTask", "app.sync")) {
            assertEquals(command, "permission denied", callSync(restricted, command, "{}").error())
        }
    }

    @Test
    fun httpFetchSendsBodiesToTheServerAndDownloadsToAFile() {
        serveApplet("bridge-http", "restricted")
        // The bytes run from 0 to 255 and then wrap around, because toByte keeps only the low 8
        // bits; 20000 bytes are well past a single wrap.
        val blob = ByteArray(20000) { it.toByte() }
        Files.createDirectories(data.resolve("files"))
        // The non-ASCII "é" checks that the text is decoded with its charset.
        Files.writeString(data.resolve("files/bridge-hello.txt"), "héllo")
        Files.write(data.resolve("files/bridge-blob.bin"), blob)
        val (activity, login) = start()
        val (page, _) = open(activity, login, "tortezo-app://bridge-http/index.html")

        // A relative URL resolves against the server, and the cache header lets later fetches of
        // the same URL be answered from cache.
        val text = call(page, "http.fetch", """{"url": "files/bridge-hello.txt", "headers": {"cache": ["600"]}}""").data()!!.asJsonObject
        assertEquals(200, text["code"].asInt)
        assertEquals("text/plain", text["contentType"].asString)
        assertEquals("héllo", text["data"].asString)
        call(page, "http.fetch", """{"url": "/files/bridge-hello.txt"}""")
        // The second fetch, with a leading slash and no cache header, was still answered from
        // cache: the backend saw one request.
        assertEquals(1, backend.requests("/files/bridge-hello.txt").size)
        call(page, "http.clearCache")
        assertEquals(200, call(page, "http.fetch", """{"url": "/files/bridge-hello.txt"}""").data()!!.asJsonObject["code"].asInt)
        // After clearCache the fetch reaches the backend again.
        assertEquals(2, backend.requests("/files/bridge-hello.txt").size)

        // A lowercase method and a base64 body are accepted; "AAEC" decodes to the bytes 0, 1, 2.
        val binary = call(page, "http.fetch", """{"url": "http://localhost:8480/files/bridge-blob.bin", "method": "post",
            "headers": {"X-Page": ["bridge"]}, "contentType": "application/octet-stream", "contentEncoding": "base64", "body": "AAEC"}""")
        assertEquals("base64", binary.data()!!.asJsonObject["contentEncoding"].asString)
        // A binary response comes back base64-encoded, marked by contentEncoding.
        assertArrayEquals(blob, Base64.getMimeDecoder().decode(binary.data()!!.asJsonObject["data"].asString))
        backend.requests("/files/bridge-blob.bin").last().let {
            assertEquals("POST", it.method())
            assertEquals("bridge", it.header("X-Page"))
            assertArrayEquals(byteArrayOf(0, 1, 2), it.body())
        }
        // With multipart encoding, the body is a JSON array of parts: one text value and one
        // base64 data part.
        call(page, "http.fetch", """{"url": "files/bridge-hello.txt", "method": "POST", "contentEncoding": "multipart",
            "body": "[{\"name\": \"note\", \"value\": \"hi\"}, {\"name\": \"file\", \"data\": \"AAEC\"}]"}""")
        backend.requests("/files/bridge-hello.txt").last().let {
            assertTrue(it.header("Content-Type").startsWith("multipart/form-data; boundary="))
            // Allows two lines between the part's disposition and its value before the blank line.
            assertTrue(it.bodyText(), Regex("name=\"note\";\r\n.*\r\n.*\r\n\r\nhi\r\n").containsMatchIn(it.bodyText()))
            // A data part is sent as a file named after the part, with ".data" appended.
            assertTrue(it.bodyText(), it.bodyText().contains("name=\"file\";filename=\"file.data\""))
        }
        // HTTP failures are reported as "<code>: <message>".
        assertEquals("404: file not found", call(page, "http.fetch", """{"url": "files/none.txt"}""").error())
        // The socket is bound but never accepts or answers, so the fetch ends with code 0 and
        // "timeout".
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use {
            assertEquals("0: timeout", call(page, "http.fetch", """{"url": "http://127.0.0.1:${it.localPort}/", "timeout": 1}""").error())
        }

        // With filePath, the response goes into the applet's data folder, and the answer gives its
        // length instead of its content.
        val saved = call(page, "http.fetch", """{"url": "files/bridge-blob.bin", "filePath": "saved/blob.bin", "onProgress": "progress"}""")
        assertEquals(blob.size, saved.data()!!.asJsonObject["length"].asInt)
        assertArrayEquals(blob, File(Applet.getAppDataDir("bridge-http"), "saved/blob.bin").readBytes())
        // `result` returns the last progress callback, where received equals total, 20000.
        val progress = result(page, "progress").data()!!.asJsonObject
        assertEquals(blob.size, progress["received"].asInt)
        assertEquals(blob.size, progress["total"].asInt)
    }

    @Test
    fun ioWorksOnTheAppletsPathsAndSchemes() {
        val (_, page) = start()
        fun io(command: String, json: String) = call(page, "io.$command", json)
        // Relative paths, paths with a leading slash and tortezo-app-file addresses all resolve to
        // the same data folder.
        val files = "tortezo-app-file://international-login"
        assertEquals(true, io("mkdir", """{"path": "docs/sub"}""").data()!!.asBoolean)
        // With a charset, data is written as text; without one, it is read as base64.
        assertEquals(JsonObject(), io("writeFile", """{"path": "docs/a.txt", "charset": "utf-8", "data": "héllo"}"""))
        io("writeFile", """{"path": "$files/docs/b.bin", "data": "AAEC"}""")
        assertEquals("héllo", io("readFile", """{"path": "$files/docs/a.txt", "charset": "utf-8"}""").data()!!.asString)
        io("cp", """{"from": "docs/a.txt", "to": "docs/sub/c.txt"}""")
        io("mv", """{"from": "docs/b.bin", "to": "/docs/sub/d.bin"}""")
        assertEquals(listOf("c.txt" to false, "d.bin" to false), io("ls", """{"path": "docs/sub"}""").data()!!.asJsonArray
            .map { it.asJsonObject["name"].asString to it.asJsonObject["isDirectory"].asBoolean }.sortedBy { it.first })
        assertEquals("AAEC", io("readFile", """{"path": "docs/sub/d.bin"}""").data()!!.asString.trim())
        io("stat", """{"path": "docs/sub/c.txt"}""").data()!!.asJsonObject.let {
            assertEquals("c.txt", it["name"].asString)
            // "héllo" is 6 bytes in UTF-8, since "é" takes two.
            assertEquals(6, it["length"].asInt)
        }
        // The installed source can be read through tortezo-app, but writing, copying or moving
        // into it is refused with "noPrivileges".
        assertTrue(io("readFile", """{"path": "tortezo-app://international-login/login.html", "charset": "utf-8"}""")
            .data()!!.asString.contains("<h1>Login</h1>"))
        assertEquals("noPrivileges", io("writeFile", """{"path": "tortezo-app://international-login/x.txt", "data": "AAEC"}""").error())
        val packaged = io("readFile", """{"path": "tortezo-app://international-login/manifest.json", "charset": "utf-8"}""").data()!!.asString
        assertEquals("noPrivileges", io("cp", """{"from": "docs/a.txt", "to": "tortezo-app://international-login/manifest.json"}""").error())
        assertEquals("noPrivileges", io("mv", """{"from": "docs/a.txt", "to": "tortezo-app://international-login/manifest.json"}""").error())
        // The refused copy and move leave the packaged manifest unchanged.
        assertEquals(packaged, io("readFile", """{"path": "tortezo-app://international-login/manifest.json", "charset": "utf-8"}""").data()!!.asString)

        val shared = File(context.cacheDir, "appTemp/shared.txt").apply { parentFile!!.mkdirs(); writeText("from a provider") }
        // The "app-" prefix turns the provider's content URI into an app-content address.
        val content = "app-" + FileProvider.getUriForFile(context, "${context.packageName}.fileProvider", shared)
        assertEquals("from a provider", io("readFile", """{"path": "$content", "charset": "utf-8"}""").data()!!.asString)
        // "from a provider" is 15 bytes.
        assertEquals(15, io("stat", """{"path": "$content"}""").data()!!.asJsonObject["length"].asInt)

        assertEquals(true, io("rm", """{"path": "docs", "recursive": true}""").data()!!.asBoolean)
        // A missing path gives an empty answer rather than an error.
        assertEquals(JsonObject(), io("stat", """{"path": "docs"}"""))
    }

    @Test
    fun sharedStorageIsSharedBetweenApplets() {
        serveApplet("bridge-other", "restricted")
        val (activity, login) = start()
        assertEquals(false, call(login, "sharedStorage.has", """{"key": "token"}""").data()!!.asBoolean)
        call(login, "sharedStorage.set", """{"key": "token", "value": {"n": 1}}""")
        val (other, _) = open(activity, login, "tortezo-app://bridge-other/index.html")
        assertEquals(true, call(other, "sharedStorage.has", """{"key": "token"}""").data()!!.asBoolean)
        assertEquals(1, call(other, "sharedStorage.get", """{"key": "token"}""").data()!!.asJsonObject["n"].asInt)
        call(other, "sharedStorage.remove", """{"key": "token"}""")
        // A key removed by one applet is also gone for the other.
        assertEquals(false, call(login, "sharedStorage.has", """{"key": "token"}""").data()!!.asBoolean)
        // Getting a missing key answers with neither data nor error.
        assertEquals(JsonObject(), call(login, "sharedStorage.get", """{"key": "token"}"""))
    }

    @Test
    fun dbRunsSqlOnTheAppletsOwnDatabase() {
        val (_, page) = start()
        fun db(command: String, sql: String, args: String = "[]") = call(page, "db.$command", """{"sql": "$sql", "args": $args}""")
        // execute answers empty; insert answers the new row id, 1 and then 2.
        assertEquals(JsonObject(), db("execute", "create table note (id integer primary key, text text, score real)"))
        assertEquals(1, db("insert", "insert into note (text, score) values (?, ?)", """["a", 1.5]""").data()!!.asInt)
        assertEquals(2, db("insert", "insert into note (text, score) values (?, ?)", """["b", 2.5]""").data()!!.asInt)
        // queryList gives one object per row, keyed by column name.
        val rows = db("queryList", "select text, score from note order by id").data()!!.asJsonArray
        assertEquals(listOf("a" to 1.5, "b" to 2.5), rows.map { it.asJsonObject["text"].asString to it.asJsonObject["score"].asDouble })
        assertEquals("b", db("queryFirst", "select text from note where score > ?", "[2]").data()!!.asJsonObject["text"].asString)
        // When no row matches, queryFirst answers with neither data nor error.
        assertEquals(JsonObject(), db("queryFirst", "select text from note where score > ?", "[5]"))
        // deleteOrUpdate answers the number of rows changed: both notes.
        assertEquals(2, db("deleteOrUpdate", "update note set score = ?", "[0]").data()!!.asInt)
        assertEquals(0.0, db("queryValue", "select sum(score) from note").data()!!.asDouble, 0.0)
        // 4102444800000 does not fit an Int, so it must come back as a long.
        assertEquals(4102444800000, db("queryValue", "select 4102444800000").data()!!.asLong)
        // The applet's database is the file userdata.db in its own database folder.
        assertTrue(File(Applet.getAppDatabaseDir("international-login"), "userdata.db").isFile)
    }
}
