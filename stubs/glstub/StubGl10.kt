// Stand-in for the device's OpenGL ES 1 (javax.microedition.khronos.opengles.GL10), which no
// host here has: glGenTextures hands out fresh texture ids and glDeleteTextures takes them back
// (textures holds the live ones); every other call does nothing and returns 0, false or null.
// The start command and the tests drive the renderer's surface and frame calls with it.
package glstub

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.nio.IntBuffer
import javax.microedition.khronos.opengles.GL10

class StubGl10 : InvocationHandler {
    private var nextId = 1

    /** The texture ids handed out and not deleted. */
    val textures: MutableSet<Int> = LinkedHashSet()

    val gl: GL10 = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java), this) as GL10

    @Synchronized
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        when (method.name) {
            "glGenTextures" -> {
                val n = args!![0] as Int
                val buffer = args[1]
                repeat(n) {
                    val id = nextId++
                    textures.add(id)
                    if (buffer is IntArray) buffer[args[2] as Int + it] = id else (buffer as IntBuffer).put(id)
                }
            }
            "glDeleteTextures" -> {
                val n = args!![0] as Int
                val buffer = args[1]
                repeat(n) {
                    textures.remove(if (buffer is IntArray) buffer[args[2] as Int + it] else (buffer as IntBuffer).get())
                }
            }
            "equals" -> return proxy === args!![0]
            "hashCode" -> return System.identityHashCode(proxy)
            "toString" -> return "StubGl10"
        }
        return when (method.returnType) {
            Int::class.javaPrimitiveType -> 0
            Boolean::class.javaPrimitiveType -> false
            Float::class.javaPrimitiveType -> 0f
            else -> null
        }
    }
}
