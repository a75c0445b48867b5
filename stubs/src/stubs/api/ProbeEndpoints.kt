// Stand-in for the connectivity probe target (ConnectivityTester): a page that answers "204 No Content", as generate_204 does.
package stubs.api

fun ApiServer.installProbe() {
    route("GET", "/generate_204") { _ -> ApiReply(204, null) }
}
