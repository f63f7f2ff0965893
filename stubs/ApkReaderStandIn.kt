/*
 * Stand-in for the memory-mapped reading of an APK that the framework's v2/v3 signature check
 * does on a phone: the JVM does not let Robolectric's copy of android.util.apk wrap a mapping in a
 * DirectByteBuffer, so this shadow hands the same bytes to the digester through a plain file read.
 * The framework's own code still checks the signature. Robolectric's SigningInfo shadow answers
 * only what a test set on it; [SigningInfoStandIn] hands on the signers the parser found instead.
 */
package stubs

import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers
import org.robolectric.annotation.ClassName
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ApkReaderStandIn {
    @RealObject
    private lateinit var source: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val fd = ReflectionHelpers.getField<FileDescriptor>(source, "mFd")
        val start = ReflectionHelpers.getField<Long>(source, "mFilePosition") + offset
        val buffer = ByteBuffer.allocate(size)
        val channel = FileInputStream(fd).channel
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, start + buffer.position()) < 0) error("APK ends early")
        }
        buffer.flip()
        val consume = digester.javaClass.getMethod("consume", ByteBuffer::class.java)
        consume.isAccessible = true
        consume.invoke(digester, buffer)
    }
}

@Implements(SigningInfo::class)
class SigningInfoStandIn : ShadowSigningInfo() {
    @RealObject
    private lateinit var info: SigningInfo

    @Implementation
    override fun getApkContentsSigners(): Array<Signature>? = super.getApkContentsSigners() ?: info.signingDetails.signatures

    @Implementation
    override fun hasMultipleSigners(): Boolean = (getApkContentsSigners()?.size ?: 0) > 1
}
