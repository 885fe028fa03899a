package ai.solsavia.common.utils.http

/**
 * Result of one HTTP exchange as read by HttpSupport.readResponse: the status code, the headers
 * (case-insensitive keys, repeated values joined by "#"), the body of a 200 in response, and the
 * body of any other status decoded as text in msg.
 */
class HttpResponse(val code: Int) {
    var headers: Map<String?, String?> = emptyMap()
    /**
     * This is null unless the status was 200; any other status fills msg instead.
     */
    var response: ByteArray? = null
    var msg: String? = null
}
