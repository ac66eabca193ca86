// Stand-in for the phone's dalvik.system.DexFile on Robolectric: Sugar lists its entity classes
// through DexFile, which finds nothing on a JVM; here entries() lists the .class files in the
// class path's folders.
package renmevio.flaremessaging.phone

import dalvik.system.DexFile
import java.io.File
import java.util.Collections
import java.util.Enumeration
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = DexFile::class, isInAndroidSdk = false)
class ShadowDexFile {
    @Implementation
    protected fun __constructor__(fileName: String) {
    }

    @Implementation
    protected fun entries(): Enumeration<String> {
        val names = ArrayList<String>()
        for (root in ClassLoader.getSystemClassLoader().getResources("")) {
            if (root.protocol != "file") continue
            val folder = File(root.toURI())
            folder.walk().filter { it.name.endsWith(".class") }.forEach {
                names.add(it.relativeTo(folder).path.removeSuffix(".class").replace(File.separatorChar, '.'))
            }
        }
        return Collections.enumeration(names)
    }

    @Implementation
    protected fun close() {
    }
}
