package stubs;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The TV's package manager reads an archive's signers; Robolectric's cannot, and gives nothing
 * when they are asked for. This host stand-in reads the archive as Robolectric does and takes the
 * signers' certificates from its JAR signature blocks (META-INF/*.RSA, *.EC, *.DSA).
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowPackageArchives extends ShadowApplicationPackageManager {
    private static final int SIGNERS = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~SIGNERS);
        if (info == null || (flags & SIGNERS) == 0) return info;
        List<Signature> signers = new ArrayList<>();
        try (ZipFile archive = new ZipFile(path)) {
            for (Enumeration<? extends ZipEntry> entries = archive.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                if (!entry.getName().matches("META-INF/[^/]+\\.(RSA|EC|DSA)")) continue;
                try (InputStream block = archive.getInputStream(entry)) {
                    for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(block)) {
                        signers.add(new Signature(certificate.getEncoded()));
                    }
                }
            }
        } catch (Exception unreadable) {
            return null;
        }
        info.signatures = signers.toArray(new Signature[0]);
        return info;
    }
}
