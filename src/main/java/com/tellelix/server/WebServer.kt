package com.tellelix.server

import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject

/** The service's web server: every request gets the status map of createStatusMap() as JSON. */
class WebServer(port: Int) : NanoHTTPD(port) {
    override fun serve(session: IHTTPSession): Response =
        newFixedLengthResponse(Response.Status.OK, "application/json", JSONObject(createStatusMap()).toString())
}
