package com.lanrovex.trackdrop

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.security.cert.CertificateFactory
import java.util.jar.JarFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild

/**
 * The TV's package installer, which Robolectric lacks: the device is arm64, the installed app carries the release
 * key's certificate (the stand-in server's, target/stubs/server.cer), and the release the stand-in server offers is
 * parsed as the installer would (aapt for the manifest, the JAR signature for the signers) for the paths the app
 * downloads it to.
 */
object DevicePackages {
    fun install(context: Context) {
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        val packages = shadowOf(context.packageManager)
        val release = File("target/stubs/server.cer").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        packages.getInternalMutablePackageInfo(context.packageName).signingInfo = signing(listOf(Signature(release.encoded)))
        val apk = File("target/stubs").listFiles()!!.single { it.name.endsWith(".apk") }
        val info = parse(apk)
        for (suffix in listOf("part", "apk")) packages.setPackageArchiveInfo(File(context.cacheDir, "updates/${info.longVersionCode}.$suffix").path, info)
    }

    private fun parse(apk: File): PackageInfo {
        val badging = ProcessBuilder("aapt", "dump", "badging", apk.path).start().inputStream.bufferedReader().readText()
        fun field(name: String) = Regex("$name[=:]'([^']*)'").find(badging)!!.groupValues[1]
        val signers = JarFile(apk, true).use { jar ->
            jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.flatMap { entry ->
                jar.getInputStream(entry).use { it.readBytes() }
                entry.certificates.orEmpty().map { Signature(it.encoded) }
            }.distinct()
        }
        return PackageInfo().apply {
            packageName = field("name")
            longVersionCode = field("versionCode").toLong()
            applicationInfo = ApplicationInfo().apply {
                minSdkVersion = field("sdkVersion").toInt()
                flags = if ("application-debuggable" in badging) ApplicationInfo.FLAG_DEBUGGABLE else 0
            }
            signingInfo = signing(signers)
        }
    }

    private fun signing(signers: List<Signature>): SigningInfo =
        Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(signers.toTypedArray()) }
}
