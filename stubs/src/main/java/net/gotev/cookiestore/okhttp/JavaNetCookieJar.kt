// Stands in for cookie-store-okhttp's JavaNetCookieJar: okhttp3's own (okhttp-urlconnection).
package net.gotev.cookiestore.okhttp

typealias JavaNetCookieJar = okhttp3.JavaNetCookieJar
