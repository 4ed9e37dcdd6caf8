package stubs;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

/**
 * The TV's package manager, for every run under the host (robolectric.properties): it knows the
 * installed Cinema's signer, that of the installed release (the build's signed APK of version
 * 1.0.0), and reads an archive's signers only when its JAR signature verifies: every entry read
 * and signed by the same signers. Robolectric's gives no signers for either.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowPackageArchives extends ShadowApplicationPackageManager {
    private static final int SIGNERS = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;
    private static final String INSTALLED_RELEASE = "target/updates/Example-Cinema-TV-1.0.0.apk";

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags & ~SIGNERS);
        if ((flags & SIGNERS) != 0 && packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            // The app's own package reports the signers of the fixed 1.0.0 APK file, whereas
            // Android's package manager reports those of the package actually installed.
            signed(info, flags, signers(INSTALLED_RELEASE));
        }
        return info;
    }

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~SIGNERS);
        if (info != null && (flags & SIGNERS) != 0) signed(info, flags, signers(path));
        return info;
    }

    /** Gives the signers as the flags ask for them: signatures, signing certificates, or neither. */
    private static void signed(PackageInfo info, int flags, Signature[] signers) {
        info.signatures = (flags & PackageManager.GET_SIGNATURES) != 0 ? signers : null;
        info.signingInfo = null;
        if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0 && signers != null) {
            info.signingInfo = new SigningInfo();
            ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(signers);
        }
    }

    /** The certificates that sign every entry of the archive, or null when it does not verify. */
    private static Signature[] signers(String path) {
        CodeSigner[] common = null;
        // Only JAR signatures are read here, whereas Android's archive parsing also accepts APK
        // Signature Scheme v2 and v3. An APK signed only with those gives null here.
        try (JarFile archive = new JarFile(path, true)) {
            for (Enumeration<JarEntry> entries = archive.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                try (InputStream in = archive.getInputStream(entry)) {
                    in.transferTo(OutputStream.nullOutputStream());
                }
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                CodeSigner[] signers = entry.getCodeSigners();
                if (signers == null || common != null && !Arrays.equals(signers, common)) return null;
                common = signers;
            }
            if (common == null) return null;
            Signature[] found = new Signature[common.length];
            for (int index = 0; index < common.length; index++) {
                Certificate certificate = common[index].getSignerCertPath().getCertificates().get(0);
                found[index] = new Signature(certificate.getEncoded());
            }
            return found;
        } catch (Exception unverified) {
            return null;
        }
    }
}
