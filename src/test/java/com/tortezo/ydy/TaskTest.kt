/*
 * Sets up and tests the background tasks of the "tasker" applet. installTasker writes its
 * manifest, page and scripts where the app looks for applets; openTasker makes the nav show it and
 * starts the app. A page starts a task with app.runTask over the bridge; the script answers with
 * YDY.callback, which reaches the page as JavaScript evaluated on its WebView. pageCallback reads
 * that call back and parses it with Gson, so every number comes back as a Double. TaskTest checks
 * the environment and arguments a script gets, and its notify, console, db, http and io calls.
 */
package com.tortezo.ydy

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.google.gson.Gson
import com.tortezo.ydy.model.Applet
import com.tortezo.ydy.task.JSTask
import com.tortezo.ydy.ui.YDYMainActivity
import com.tortezo.ydy.ui.applet.AppletFragment
import com.tortezo.ydy.utils.toHexString
import java.io.File
import java.net.URI
import kotlinx.coroutines.job
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The task scripts of the "tasker" applet; each answers the page through YDY.callback(YDY.env.callback, ...). */
private val SCRIPTS = mapOf(
    "mark.js" to "const e = YDY.env;\nYDY.http.fetch({url: `/files/mark.json?task=\${e.taskName}&event=\${e.event}`, method: 'POST', body: {account: e.userAccount}});",
    "notify.js" to "YDY.notify('synced', {from: YDY.env.event, list: [1, 2]});",
    "echo.js" to """const e = YDY.env;
YDY.callback(e.callback, {task: e.taskName, app: e.appId, args: e.args, login: e.isLogin, server: e.ydyServer,
    os: e.deviceInfo.osType, online: e.network.isNetworkConnected, list: [1, 'two', {three: 3}]});""",
    "console.js" to "console.log('log', 1, 2.5, true, null, [1, 'a'], {k: 'v'});\nconsole.error('bad');\nYDY.callback(YDY.env.callback, 0);",
    "db.js" to """const db = YDY.db;
db.execute('create table notes (id integer primary key, body text, score real)');
const id = db.insert('insert into notes (body, score) values (?, ?)', 'first', 1.5);
db.insert('insert into notes (body, score) values (?, ?)', 'second', 2);
YDY.callback(YDY.env.callback, {id: id, changed: db.deleteOrUpdate('update notes set body = ? where id = ?', 'changed', id),
    list: db.queryList('select body, score from notes order by id'), first: db.queryFirst('select body from notes where score > ?', 1.8),
    count: db.queryValue('select count(*) from notes')});""",
    "http.js" to """const got = YDY.http.fetch({url: '/files/info.json'});
YDY.http.fetch({url: '/files/info.json', method: 'POST', headers: {'X-Task': 'yes'}, body: {list: [1, 2]}, timeout: 5});
YDY.http.fetch({url: '/files/info.json', method: 'POST', contentType: 'multipart/form-data', body: [{name: 'field', value: 'form-value'}]});
YDY.http.fetch({url: '/files/info.json', method: 'POST', body: new Int8Array([104, 105]).buffer});
YDY.http.fetch({url: '/files/info.json', method: 'POST', body: [1, 2]});
let failed = false;
try { YDY.http.fetch({url: '/files/missing.json'}); } catch (err) { failed = true; }
YDY.callback(YDY.env.callback, {code: got.code, type: got.contentType, json: got.json(), text: got.text(), failed: failed});""",
    "io.js" to """const io = YDY.io;
io.mkdir('docs');
io.writeFile('docs/a.txt', 'hello task');
io.cp('docs/a.txt', 'docs/b.txt');
io.mv('docs/b.txt', 'docs/c.txt');
io.writeFile('docs/d.bin', io.readFile('docs/c.txt'));
io.rm('docs/a.txt');
YDY.callback(YDY.env.callback, {text: io.readFile('docs/d.bin', 'utf-8'), ls: io.ls('docs'), size: io.stat('docs/c.txt').length, none: io.ls('none')});""",
)

/**
 * Task name to (script, needLogin, events); "private" comes before "mark" so it has run once mark's request is seen,
 * and after "early", whose request makes the logout's "private" start late.
 */
private val TASKS = mapOf(
    "early" to Triple("mark.js", false, listOf("user-logout")),
    "private" to Triple("mark.js", true, listOf("sync", "user-login", "user-logout")),
    "mark" to Triple("mark.js", false, listOf("app-start", "sync", "network-on", "network-off", "user-login", "user-logout")),
    "notify" to Triple("notify.js", false, listOf("sync")),
) + listOf("echo", "console", "db", "http", "io").associateWith { Triple("$it.js", false, listOf<String>()) }

/** Tests of the applet background tasks: the "tasker" applet, installed as a built-in package would be. */
abstract class TaskAppTest : AppTest() {
    /**
     * Number of backend requests before the test, so marks() sees only this test's.
     */
    private var seen = 0
    val yd get() = context as YDYApplication

    @Before
    fun countRequests() {
        // JUnit runs this before the subclass's own @Before, so requests made while opening the
        // tasker are counted as the test's.
        seen = backend.requests().size
    }

    /** Installs "tasker" where the app keeps the applets of [account] (null: nobody logged in). */
    fun installTasker(account: String? = null) {
        // The applets' directory for an account is a sibling of the app's source directory named
        // from the account's bytes, or "_" when nobody is logged in.
        val dir = File(Applet.appSourceDir).resolveSibling(account?.toByteArray()?.toHexString() ?: "_").resolve("tasker")
        dir.mkdirs()
        // Each (script, needLogin, events) triple becomes the entry, needLogin and event of one
        // task in the manifest.
        val tasks = TASKS.mapValues { (_, t) -> mapOf("entry" to t.first, "needLogin" to t.second, "event" to t.third) }
        // The server is the literal placeholder "${YDY_SERVER}"; the echo test expects the
        // backend's URL in its place.
        dir.resolve("manifest.json").writeText(Gson().toJson(mapOf("id" to "tasker", "name" to "Tasker", "version" to "1.0.0",
            "main" to "index.html", "privilege" to "super", "server" to "\${YDY_SERVER}", "tasks" to tasks)))
        dir.resolve("index.html").writeText("<html></html>")
        SCRIPTS.forEach { (name, script) -> dir.resolve(name).writeText(script) }
        // The backend serves mark.json as "{}", so the requests mark.js sends do not fail.
        data.resolve("files").toFile().mkdirs()
        data.resolve("files/mark.json").toFile().writeText("{}")
    }

    /** Starts the app with the backend's nav setting naming "tasker" logged in and out. */
    fun openTasker(): YDYMainActivity {
        // Waits for the start's tasks so they do not race the installation.
        waitUntil { tasksIdle() }
        installTasker()
        val item = """{"type": "page", "name": "Tasker", "appId": "tasker", "path": "index.html", "logout": %s}"""
        // The same tasker item, once for logged in and once for logged out, each one filling %s in
        // the template; nav version 9, first item shown.
        data.resolve("nav/ydy.json").toFile().writeText("""{"version": 9, "apps": [${item.format(true)}, ${item.format(false)}], "showIndex": 0}""")
        // Fails unless the page shown is the tasker's index.
        return startApp().also { assertEquals("tortezo-app://tasker/index.html", loadedUrl(shownApplet(it)!!.webView)) }
    }

    /** No task (nor other app-scope job) is running. */
    fun tasksIdle() = yd.coroutineContext.job.children.none()

    /** The "task=..&event=.." of each mark.js run since the test began. */
    fun marks() = backend.requests().drop(seen).filter { it.path() == "/files/mark.json" }.map { URI(it.uri).query }

    /**
     * No callback key; the message is sent as JSON, so a null message becomes "null".
     */
    fun bridge(page: AppletFragment, command: String, message: Any?) =
        bridge(page).execute(command, null, Gson().toJson(message))

    /** Waits for the page to be sent `_YDY_.callback(key, result)` holding [marker]; returns the result. */
    fun pageCallback(page: AppletFragment, key: String, marker: String = ""): Map<*, *> {
        // A callback shows up as `_YDY_.callback('<key>', <json>)`.
        val call = "_YDY_.callback('$key', "
        fun js() = shadowOf(page.webView).lastEvaluatedJavascript ?: ""
        // Only the last evaluated script is looked at; the default empty marker matches any call
        // with the key.
        waitUntil { call in js() && marker in js() }
        // Drops the prefix and the final ")", leaving the JSON result.
        return Gson().fromJson(js().substringAfter(call).removeSuffix(")"), Map::class.java)
    }

    /** Runs [task] as the page does (app.runTask) and returns the data it called back with. */
    fun runTask(page: AppletFragment, task: String, args: Any? = null): Any? {
        // The task's name is also its callback key; the answer's "data" field is what the script
        // passed.
        bridge(page, "app.runTask", mapOf("task" to task, "callback" to task, "data" to args))
        return pageCallback(page, task)["data"]
    }
}

class TaskTest : TaskAppTest() {
    private lateinit var page: AppletFragment
    /**
     * Directory the app gives the tasker applet for its own files, where io.js works.
     */
    private val dataDir get() = File(Applet.getAppDataDir("tasker"))

    @Before
    fun open() {
        // Every test starts with the tasker page shown and nobody logged in.
        page = shownApplet(openTasker())!!
    }

    @Test
    fun pageRunsTaskThatCallsBackWithItsEnvAndArgs() {
        // Numbers come back as Doubles; "login" is false because nobody is logged in, and the
        // page's args arrive unchanged.
        val result = runTask(page, "echo", mapOf("n" to listOf(1, 2))) as Map<*, *>
        assertEquals(mapOf("task" to "echo", "app" to "tasker", "args" to mapOf("n" to listOf(1.0, 2.0)), "login" to false,
            "server" to "http://localhost:8480/", "os" to "android", "online" to true, "list" to listOf(1.0, "two", mapOf("three" to 3.0))), result)
        // Started by the app with the sync event instead of by the page; the args then carry the
        // event, and the marker "value" waits for this callback, not the earlier one.
        JSTask.runTask("echo", "tasker", "echo", JSTask.Event.SYNC)
        assertEquals(mapOf("value" to "sync"), (pageCallback(page, "echo", "value")["data"] as Map<*, *>)["args"])
    }

    @Test
    fun pageSyncRunsItsSyncTasksAndTheirNotifyReachesThePage() {
        // The page's sync runs its sync tasks; notify.js's YDY.notify reaches the page on the key
        // "ydy#appEvnet" with event "notify".
        bridge(page, "app.sync", null)
        val event = pageCallback(page, "ydy#appEvnet", "synced")["data"] as Map<*, *>
        assertEquals("notify", event["event"])
        // The notify carries its own name, "synced", and its data, here saying it came from the
        // sync event.
        assertEquals(mapOf("event" to "synced", "data" to mapOf("from" to "sync", "list" to listOf(1.0, 2.0))), event["data"])
        // mark.js also ran for the same sync.
        waitUntil { "task=mark&event=sync" in marks() }
    }

    @Test
    fun consoleLogsArgumentsAtTheirLevels() {
        runTask(page, "console")
        val logs = ShadowLog.getLogsForTag("YDYTask").map { it.type to it.msg }
        // console.log joins its arguments with spaces and writes arrays and objects as JSON at
        // INFO; console.error logs at ERROR, both under the tag "YDYTask".
        assertEquals(listOf(Log.INFO to "log 1 2.5 true null [1, \"a\"] {\"k\": \"v\"}", Log.ERROR to "bad"), logs)
    }

    @Test
    fun dbStoresAndQueriesRowsInTheAppDatabase() {
        val result = runTask(page, "db") as Map<*, *>
        // The first insert gets id 1; the update changes 1 row; 2 rows remain; the only score
        // above 1.8 is 2, the "second" row.
        assertEquals(mapOf("id" to 1.0, "changed" to 1.0, "count" to 2.0, "first" to mapOf("body" to "second"),
            "list" to listOf(mapOf("body" to "changed", "score" to 1.5), mapOf("body" to "second", "score" to 2.0))), result)
        // The rows are in userdata.db in the applet's database directory, with the update applied.
        SQLiteDatabase.openDatabase(Applet.getAppDatabaseDir("tasker") + "/userdata.db", null, SQLiteDatabase.OPEN_READONLY).use {
            it.rawQuery("select body from notes order by id", null).use { c ->
                assertTrue(c.moveToFirst() && c.getString(0) == "changed" && c.moveToNext() && c.getString(0) == "second")
            }
        }
    }

    @Test
    fun httpFetchSendsQueriesToTheAppServerAndReadsReplies() {
        data.resolve("files/info.json").toFile().writeText("""{"hello": "world"}""")
        val result = runTask(page, "http") as Map<*, *>
        // "failed" is true because fetching missing.json throws.
        assertEquals(mapOf("code" to 200.0, "type" to "application/json", "json" to mapOf("hello" to "world"),
            "text" to """{"hello": "world"}""", "failed" to true), result)
        // The last five requests to info.json, in script order; the failed fetch asked for another
        // path and is not among them.
        val (get, post, form, raw, list) = backend.requests("/files/info.json").takeLast(5)
        assertEquals("GET", get.method())
        // An object body is sent as compact JSON, with the given header and a JSON content type.
        assertEquals("""{"list":[1,2]}""", post.bodyText())
        assertEquals("yes", post.header("X-Task"))
        assertTrue(post.header("Content-Type")!!.startsWith("application/json"))
        // A multipart form carries each field's value.
        assertTrue(form.header("Content-Type")!!.startsWith("multipart/form-data") && "form-value" in form.bodyText())
        // An ArrayBuffer body is sent as its raw bytes, checked here as text.
        assertEquals("hi", raw.bodyText())
        // An array body is sent as a JSON array.
        assertEquals("[1,2]", list.bodyText())
    }

    @Test
    fun ioWritesCopiesMovesReadsAndRemovesAppFiles() {
        val result = runTask(page, "io") as Map<*, *>
        // The listing's order is not fixed, so it is sorted before comparing.
        assertEquals(listOf("c.txt", "d.bin"), (result["ls"] as List<*>).sortedBy { it as String })
        // "hello task" is 10 characters, so c.txt is 10 bytes long.
        assertEquals(mapOf("text" to "hello task", "size" to 10.0), result - "ls")
        val docs = dataDir.resolve("docs")
        assertEquals("hello task", docs.resolve("c.txt").readText())
        // d.bin holds what was read from c.txt, byte for byte.
        assertArrayEquals(docs.resolve("c.txt").readBytes(), docs.resolve("d.bin").readBytes())
        // a.txt was removed and b.txt was moved away, so neither is left.
        assertFalse(docs.resolve("a.txt").exists() || docs.resolve("b.txt").exists())
    }
}
