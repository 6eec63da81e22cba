package com.lorvabex.zero27apps

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (`mvn -B test -Dtest=AppStart`): the stand-in server with the users of stubs/users.txt, the app's instance
 * store pointing at it, MainActivity under Robolectric. Prints what the first screen shows and saves it as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {
    @Test fun firstScreen() {
        waitFor(strings.signIn)
        println("027 Apps against the stand-in at ${server.url} (users: ${server.users.joinToString { "${it.email} / ${it.password}" }})")
        println("The first screen shows: " + texts().joinToString(" | "))
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/start.png (${view.width}x${view.height})")
    }
}
