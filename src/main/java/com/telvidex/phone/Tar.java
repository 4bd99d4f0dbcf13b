/*
 * Unpacks a gzip-compressed tar stream into a root directory. It reads 512-byte headers one at a
 * time and supports ustar path prefixes, pax 'x' records, and GNU 'L'/'K' long names, each of
 * which overrides fields of the next real entry only. extractGz drives the loop: safePath rejects
 * names containing "..", clear removes whatever occupies a target path, and the read/skip helpers
 * keep the stream aligned by consuming each body's padding. Directories and regular files are
 * written as they arrive, symlinks are created after the loop, and directory modes are applied
 * last.
 */
package com.telvidex.phone;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Распаковщик .tar.gz (ustar, pax и длинные имена GNU).
 */
final class Tar {

    /**
     * Tar headers and bodies are laid out in 512-byte blocks, and every body is padded up to a
     * multiple of this size.
     */
    private static final int BLOCK = 512;

    private Tar() { }

    /**
     * Reads entries until two all-zero blocks in a row or a clean end of stream. A stream that
     * ends inside a header or body throws EOFException, and an entry path with ".." aborts with
     * IOException; entries written before either failure stay on disk.
     */
    static void extractGz(InputStream in, File root) throws IOException {
        // Three 64 KiB buffers: on the raw input, inside the inflater, and on the decompressed tar
        // stream, so single-block reads do not each reach the inflater.
        InputStream tar = new BufferedInputStream(new GZIPInputStream(
                new BufferedInputStream(in, 64 * 1024), 64 * 1024), 64 * 1024);
        mkdirs(root);

        byte[] header = new byte[BLOCK];
        byte[] buffer = new byte[64 * 1024];
        // pendingLong, pendingLink and pax carry metadata from extension headers to the next
        // ordinary header and are reset once it is processed.
        String pendingLong = null;
        String pendingLink = null;
        Map<String, String> pax = null;

        // Counts consecutive zero blocks; any non-zero header resets it, so one stray zero block
        // does not end the archive.
        int zeroBlocks = 0;
        // dirs and dirModes are parallel lists: index i of one belongs to index i of the other.
        List<File> dirs = new ArrayList<>();
        List<Integer> dirModes = new ArrayList<>();
        // Символические ссылки создаём после всех остальных записей,
        // чтобы ни одна запись архива не легла по ссылке.
        Map<File, String> links = new LinkedHashMap<>();

        try {
            while (true) {
                if (!readBlock(tar, header)) {
                    break;
                }
                if (isZero(header)) {
                    if (++zeroBlocks == 2) {
                        break;
                    }
                    continue;
                }
                zeroBlocks = 0;

                // Field offsets follow the ustar layout: name at 0, mode at 100, size at 124, typeflag
                // at 156, link name at 157, magic at 257, prefix at 345.
                String name = text(header, 0, 100);
                int mode    = (int) number(header, 100, 8);
                long size   = number(header, 124, 12);
                char type   = (char) header[156];
                String link = text(header, 157, 100);
                String magic = text(header, 257, 6);
                if (magic.startsWith("ustar")) {
                    String prefix = text(header, 345, 155);
                    // The prefix holds leading path components, e.g. prefix "usr/share" with name
                    // "doc/a.txt" gives "usr/share/doc/a.txt".
                    if (!prefix.isEmpty()) {
                        name = prefix + "/" + name;
                    }
                }

                // Extension bodies are read whole into memory, capped at 1 MiB by readData; 'g' global
                // records are read and discarded.
                if (type == 'x' || type == 'g' || type == 'L' || type == 'K') {
                    byte[] data = readData(tar, size);
                    if (type == 'x') {
                        pax = parsePax(data);
                    } else if (type == 'L') {
                        pendingLong = cString(data);
                    } else if (type == 'K') {
                        pendingLink = cString(data);
                    }
                    continue;
                }

                if (pax != null) {
                    if (pax.containsKey("path")) {
                        name = pax.get("path");
                    }
                    if (pax.containsKey("linkpath")) {
                        link = pax.get("linkpath");
                    }
                    if (pax.containsKey("size")) {
                        size = Long.parseLong(pax.get("size"));
                    }
                }
                // Applied after the pax values, so a GNU long name wins when both a pax path and an
                // 'L' entry precede one header.
                if (pendingLong != null) {
                    name = pendingLong;
                }
                if (pendingLink != null) {
                    link = pendingLink;
                }
                // Clearing here makes each extension header affect exactly one following entry.
                pax = null;
                pendingLong = null;
                pendingLink = null;

                // An empty result, e.g. from "./", maps the entry to root itself.
                String rel = safePath(name);
                if (rel == null) {
                    throw new IOException("unsafe path in archive: " + name);
                }
                File target = rel.isEmpty() ? root : new File(root, rel);
                // A later entry for the same path supersedes an earlier symlink, so the deferred link
                // is not created over it.
                links.remove(target);

                switch (type) {
                    // Directory modes are not applied yet, because a read-only mode could block
                    // writing the files that follow.
                    case '5':
                        mkdirs(target);
                        dirs.add(target);
                        dirModes.add(mode);
                        skip(tar, size + padding(size));
                        break;
                    case '2':
                        // The link text is stored unchanged and only created after every other entry
                        // is written.
                        links.put(target, link);
                        skip(tar, size + padding(size));
                        break;
                    // Hard links become independent copies of the already-extracted file at
                    // root/linked. If that file does not exist yet, FileInputStream throws and
                    // extraction stops.
                    case '1':
                        String linked = safePath(link);
                        if (linked == null || linked.isEmpty()) {
                            throw new IOException("unsafe hard link in archive: " + link);
                        }
                        clear(target);
                        copyFile(new File(root, linked), target);
                        chmod(target, fileMode(mode));
                        skip(tar, size + padding(size));
                        break;
                    // Regular files ('0'), old-style NUL entries and contiguous files ('7') are all
                    // written the same way: exactly size bytes, then the padding is skipped.
                    case '0':
                    case '\0':
                    case '7':
                        clear(target);
                        try (OutputStream out = new FileOutputStream(target)) {
                            copy(tar, out, size, buffer);
                        }
                        skip(tar, padding(size));
                        chmod(target, fileMode(mode));
                        break;
                    // Devices, FIFOs and unknown types are skipped together with their bodies, so the
                    // next header stays aligned.
                    default:
                        skip(tar, size + padding(size));
                }
            }
        } finally {
            // Ends the inflater, which otherwise holds native memory until collected.
            tar.close();
        }

        // LinkedHashMap keeps archive order, and clear removes any file already at the link path.
        for (Map.Entry<File, String> entry : links.entrySet()) {
            File target = entry.getKey();
            clear(target);
            try {
                Os.symlink(entry.getValue(), target.getPath());
            } catch (ErrnoException e) {
                throw new IOException("symlink " + target + ": " + e.getMessage());
            }
        }

        // Права каталогов проставляем в конце, уже после того как в них
        // легли файлы; владелец сохраняет полный доступ.
        for (int i = dirs.size() - 1; i >= 0; i--) {
            // Reverse order reaches children before their parents. For example, an archived mode
            // of 0555 becomes 0555 & 0777 | 0700 = 0755.
            chmod(dirs.get(i), dirModes.get(i) & 0777 | 0700);
        }
    }

    /** Убирает ./-компоненты и отсекает выходы наружу через «..». */
    static String safePath(String path) {
        // "./a//b/" becomes "a/b", and a leading "/" is dropped so absolute names land under root.
        // Any ".." returns null, even in "a/../b", which would stay inside root.
        StringBuilder out = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                return null;
            }
            if (out.length() > 0) {
                out.append('/');
            }
            out.append(part);
        }
        return out.toString();
    }

    /**
     * lstat does not follow symlinks, so an existing link is deleted itself rather than its
     * target. A directory at the path is an error, and ENOENT means there is nothing to remove.
     */
    private static void clear(File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) {
            mkdirs(parent);
        }
        try {
            StructStat st = Os.lstat(target.getPath());
            if (OsConstants.S_ISDIR(st.st_mode)) {
                throw new IOException("a directory is in the way: " + target);
            }
            if (!target.delete()) {
                throw new IOException("cannot replace " + target);
            }
        } catch (ErrnoException e) {
            if (e.errno != OsConstants.ENOENT) {
                throw new IOException("lstat " + target + ": " + e.getMessage());
            }
        }
    }

    private static void mkdirs(File dir) throws IOException {
        // Succeeds without action when the directory already exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
    }

    private static void chmod(File target, int mode) throws IOException {
        try {
            Os.chmod(target.getPath(), mode);
        } catch (ErrnoException e) {
            throw new IOException("chmod " + target + ": " + e.getMessage());
        }
    }

    /**
     * Used for hard links; only the bytes are copied, and the caller sets the mode afterwards.
     */
    private static void copyFile(File src, File dst) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(src);
                OutputStream out = new FileOutputStream(dst)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static long padding(long size) {
        // Size 700: 700 % 512 = 188, and (512 − 188) % 512 = 324. Size 1024: (512 − 0) % 512 = 0,
        // so no padding.
        return (BLOCK - size % BLOCK) % BLOCK;
    }

    /**
     * Returns false only when the stream ends exactly on a block boundary; a partial block throws
     * instead.
     */
    private static boolean readBlock(InputStream in, byte[] buffer) throws IOException {
        int got = 0;
        while (got < buffer.length) {
            int n = in.read(buffer, got, buffer.length - got);
            if (n < 0) {
                if (got == 0) {
                    return false;
                }
                throw new EOFException("archive ends inside a header");
            }
            got += n;
        }
        return true;
    }

    private static byte[] readData(InputStream in, long size) throws IOException {
        // The 1 MiB cap keeps the int cast below exact and bounds the allocation for a corrupt
        // size field.
        if (size < 0 || size > 1024 * 1024) {
            throw new IOException("header data too large: " + size);
        }
        byte[] data = new byte[(int) size];
        for (int got = 0; got < data.length; ) {
            int n = in.read(data, got, data.length - got);
            if (n < 0) {
                throw new EOFException("archive ends inside header data");
            }
            got += n;
        }
        // Consumes the padding, so the next readBlock starts at a header.
        skip(in, padding(size));
        return data;
    }

    private static void copy(InputStream in, OutputStream out, long size, byte[] buffer)
            throws IOException {
        long left = size;
        while (left > 0) {
            // Each read is capped at the bytes still owed, so it never consumes padding or the
            // next header.
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (n < 0) {
                throw new EOFException("archive ends inside a file");
            }
            out.write(buffer, 0, n);
            left -= n;
        }
    }

    private static void skip(InputStream in, long size) throws IOException {
        long left = size;
        while (left > 0) {
            // skip may return 0 without reaching the end. A single read() then tells a stalled
            // stream from a finished one.
            long n = in.skip(left);
            if (n <= 0) {
                if (in.read() < 0) {
                    throw new EOFException("archive ends early");
                }
                n = 1;
            }
            left -= n;
        }
    }

    private static boolean isZero(byte[] block) {
        for (byte b : block) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    private static String text(byte[] block, int from, int len) {
        // Stops at the first NUL or at the field end; a field with no NUL uses all len bytes.
        int end = from;
        while (end < from + len && block[end] != 0) {
            end++;
        }
        return new String(block, from, end - from, StandardCharsets.UTF_8);
    }

    private static String cString(byte[] data) {
        return text(data, 0, data.length);
    }

    private static long number(byte[] block, int from, int len) {
        // Двоичная кодировка GNU: старший бит первого байта выставлен.
        if ((block[from] & 0x80) != 0) {
            // In binary form, the first byte's low 7 bits are the most significant, followed by
            // the remaining bytes in big-endian order.
            long value = block[from] & 0x7F;
            for (int i = from + 1; i < from + len; i++) {
                value = (value << 8) | (block[i] & 0xFF);
            }
            return value;
        }
        long value = 0;
        // Leading spaces or NULs are skipped, the first space or NUL after a non-zero digit ends
        // the number, and other characters are ignored. For example, "0000644 \0" gives octal 644
        // = 420.
        for (int i = from; i < from + len; i++) {
            int c = block[i];
            if (c < '0' || c > '7') {
                if (c == 0 || c == ' ') {
                    if (value != 0) {
                        break;
                    }
                    continue;
                }
                continue;
            }
            value = value * 8 + (c - '0');
        }
        return value;
    }

    /**
     * Each record is "LEN key=value\n", where LEN counts the whole record including its own
     * digits, e.g. "19 path=dir/file.c\n". Trailing bytes without a space end parsing, records
     * with no key or no '=' are dropped, and a repeated key keeps its last value.
     */
    private static Map<String, String> parsePax(byte[] data) throws IOException {
        Map<String, String> records = new HashMap<>();
        int pos = 0;
        while (pos < data.length) {
            int space = pos;
            while (space < data.length && data[space] != ' ') {
                space++;
            }
            if (space >= data.length) {
                break;
            }
            int recordLen;
            try {
                recordLen = Integer.parseInt(new String(data, pos, space - pos, StandardCharsets.US_ASCII));
            } catch (NumberFormatException e) {
                throw new IOException("bad pax header");
            }
            if (recordLen <= 0 || pos + recordLen > data.length) {
                throw new IOException("bad pax record length");
            }
            String record = new String(data, space + 1, pos + recordLen - space - 1, StandardCharsets.UTF_8);
            if (record.endsWith("\n")) {
                record = record.substring(0, record.length() - 1);
            }
            int eq = record.indexOf('=');
            if (eq > 0) {
                records.put(record.substring(0, eq), record.substring(eq + 1));
            }
            pos += recordLen;
        }
        return records;
    }

    // Права из архива, но владелец всегда может читать и писать файл.
    private static int fileMode(int mode) {
        // 0444 becomes 0644, and 0755 stays 0755; bits above 0777, such as setuid, are dropped.
        return mode & 0777 | 0600;
    }
}
