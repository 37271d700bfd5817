/*
 * Remembers each host's last resolved address in a file named after the host under a dns
 * subdirectory. When the system lookup of that host fails, it rewrites the URL to use the saved
 * address. registerResolver must be called first, and until then resolveURL returns every URL
 * unchanged. A successful lookup returns the original URL and only refreshes the file.
 */
package com.mivaria.operate.support.dns;

import com.mivaria.operate.support.AlLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import com.mivaria.operate.support.Misc;

/**
 * Keeps each host's last good address in a file under the resolver dir, and connects to it when
 * the system lookup fails.
 */
public class DnsService {

    private File dir;

    public void registerResolver(File dir) {
        this.dir = new File(dir, "dns");
    }

    public URL resolveURL(URL url) {
        String host = url.getHost();
        if (dir == null || host == null || host.isEmpty()) {
            return url;
        }
        File file = new File(dir, host);
        try {
            String address = InetAddress.getByName(host).getHostAddress();
            // When the host is already a literal address, the lookup returns the same text, so
            // nothing is stored for it.
            if (!address.equals(host)) {
                save(file, address);
            }
            return url;
        } catch (UnknownHostException e) {
            String address = load(file);
            if (address == null) {
                return url;
            }
            try {
                AlLog.v("[HTTP-DNS] %s unknown, use last address %s", host, address);
                // Only the host is swapped. The protocol, the port (-1 when the URL had none) and
                // the file, which is the path plus the query, are kept.
                return new URL(url.getProtocol(), address, url.getPort(), url.getFile());
            } catch (MalformedURLException malformed) {
                return url;
            }
        }
    }

    private void save(File file, String address) {
        // The write is skipped when the file already holds the same text, so an unchanged address
        // costs a read but no write.
        if (address.equals(load(file))) {
            return;
        }
        dir.mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(address.getBytes("UTF-8"));
        } catch (IOException e) {
            AlLog.e(e, "[HTTP-DNS] save %s failed", file);
        } finally {
            Misc.close(out);
        }
    }

    private String load(File file) {
        if (!file.isFile()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            return new String(Misc.getBytesFromStream(in), "UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            Misc.close(in);
        }
    }
}
