/*
 * Keeps a replaceable list of DomainCrt entries and finds the first entry whose configured domain,
 * reduced to a bare host and treated as a pattern, matches a given host. It also turns an entry's
 * certificate text into a stream of Base64-decoded bytes. findCrtForDomain returns null until
 * updateDomainCrts has supplied a list.
 */
package com.syvonix.lib.applet.cert;

import com.syvonix.lib.applet.db.entity.DomainCrt;
import com.syvonix.lib.applet.store.Base64Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class DomainCrtStore {
    /**
     * Replaced wholesale by updateDomainCrts; while it is null, every lookup returns null.
     */
    @Nullable
    private List<? extends DomainCrt> crts;

    public final void updateDomainCrts(@Nullable List<? extends DomainCrt> list) {
        this.crts = list;
    }

    @Nullable
    public final DomainCrt findCrtForDomain(@Nullable String host) {
        // A null or blank host never matches, even against an entry that is only "*".
        if (host == null || StringsKt.isBlank(host)) {
            return null;
        }
        DomainCrt domainCrt = null;
        Iterable iterable = this.crts;
        if (iterable != null) {
            Iterator it = iterable.iterator();
            while (true) {
                if (it.hasNext()) {
                    Object next = it.next();
                    DomainCrt candidate = (DomainCrt) next;
                    String domain = candidate.getDomain();
                    Intrinsics.checkNotNullExpressionValue(domain, "domainCrt.domain");
                    String withoutScheme =
                            StringsKt.removePrefix(StringsKt.removePrefix(domain, "http://"), "https://");
                    String withoutPath = StringsKt.substringBefore(withoutScheme, "/", withoutScheme);
                    String withoutPort =
                            StringsKt.substringBefore(withoutPath, ":", withoutPath);
                    String hostName =
                            StringsKt.substringBefore(withoutPort, "：", withoutPort);
                    // The configured domain may contain "*" wildcards
                    Pattern compile = Pattern.compile(StringsKt.replace(
                            StringsKt.replace(hostName, ".", "\\.", false), "*",
                            ".*", false));
                    Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
                    Intrinsics.checkNotNull(host, "input");
                    // The domain "*.example.com" becomes the pattern ".*\.example\.com", and
                    // matches() needs the whole host to fit, so "a.example.com" matches while
                    // "example.com" does not; the first matching entry in list order wins.
                    if (compile.matcher(host).matches()) {
                        domainCrt = candidate;
                        break;
                    }
                } else {
                    break;
                }
            }
        }

        return domainCrt;
    }

    @Nullable
    public final InputStream toCertStream(@NotNull DomainCrt domainCrt) {
        Intrinsics.checkNotNullParameter(domainCrt, "domainCrt");
        String crt = domainCrt.getCrt();
        Intrinsics.checkNotNullExpressionValue(crt, "crt");
        Pattern spacePattern = Pattern.compile(" ");
        Intrinsics.checkNotNullExpressionValue(spacePattern, "compile(...)");
        // Spaces are stripped, then "\n", so a wrapped certificate body becomes one Base64 string.
        String withoutSpaces = spacePattern.matcher(crt).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(withoutSpaces, "replaceAll(...)");
        Pattern newlinePattern = Pattern.compile("\n");
        Intrinsics.checkNotNullExpressionValue(newlinePattern, "compile(...)");
        String encodedCrt = newlinePattern.matcher(withoutSpaces).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(encodedCrt, "replaceAll(...)");
        // Text that is empty after stripping gives null rather than an empty stream.
        if (StringsKt.isBlank(encodedCrt)) {
            return null;
        }
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            // A decoding failure is printed and also yields null.
            return new ByteArrayInputStream(Base64Utils.decode(encodedCrt));
        } catch (Exception e) {
            e.printStackTrace();
            return byteArrayInputStream;
        }
    }
}
