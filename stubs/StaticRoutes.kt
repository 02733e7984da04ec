/*
 * Stand-in for the app's backend, for tests and local runs: the site's static files. The logo the
 * catalog header shows is a placeholder picture made like the seed's images (Images).
 */
package stubs

fun Router.staticRoutes(@Suppress("UNUSED_PARAMETER") state: StubState) {
    get("static/logo.png", Auth.IGNORE) {
        Reply(200, Images.bytes("/static/logo.png"), "image/png")
    }
}
