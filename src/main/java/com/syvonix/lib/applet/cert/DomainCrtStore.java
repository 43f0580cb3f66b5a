package com.syvonix.lib.applet.cert;

import com.syvonix.lib.applet.db.entity.DomainCrt;
import com.syvonix.lib.applet.store.Base64Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import n8.l_2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import v2.b_2;

public final class DomainCrtStore {
    @Nullable
    private List<? extends DomainCrt> crts;

    public final void setCrts(@Nullable List<? extends DomainCrt> list) {
        this.crts = list;
    }

    @Nullable
    public final DomainCrt findCrtForDomain(@Nullable String host) {
        if (host == null || l_2.Z(host)) {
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
                    b_2.n(domain, "domainCrt.domain");
                    String withoutScheme =
                            l_2.h0("https://", l_2.h0("http://", domain));
                    String withoutPath = l_2.w0(withoutScheme, "/", withoutScheme);
                    String withoutPort =
                            l_2.w0(withoutPath, ":", withoutPath);
                    String hostName =
                            l_2.w0(withoutPort, "：", withoutPort);
                    // The configured domain may contain "*" wildcards
                    Pattern compile = Pattern.compile(l_2.j0(
                            l_2.j0(hostName, ".", "\\.", false), "*",
                            ".*", false));
                    b_2.r(compile, "compile(...)");
                    b_2.s(host, "input");
                    // matches() needs the whole host to fit the pattern, so a hit on only part of
                    // the host does not count.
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
        b_2.u(domainCrt, "domainCrt");
        String crt = domainCrt.getCrt();
        b_2.n(crt, "crt");
        Pattern spacePattern = Pattern.compile(" ");
        b_2.r(spacePattern, "compile(...)");
        // Spaces and newlines are removed so a certificate pasted over several lines still decodes
        // as one Base64 run.
        String withoutSpaces = spacePattern.matcher(crt).replaceAll("");
        b_2.r(withoutSpaces, "replaceAll(...)");
        Pattern newlinePattern = Pattern.compile("\n");
        b_2.r(newlinePattern, "compile(...)");
        String encodedCrt = newlinePattern.matcher(withoutSpaces).replaceAll("");
        b_2.r(encodedCrt, "replaceAll(...)");
        if (l_2.Z(encodedCrt)) {
            return null;
        }
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            return new ByteArrayInputStream(Base64Utils.decode(encodedCrt));
        } catch (Exception e) {
            e.printStackTrace();
            return byteArrayInputStream;
        }
    }
}
