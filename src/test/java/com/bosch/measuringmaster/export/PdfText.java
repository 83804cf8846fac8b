/*
 * Parses a PDF from a stream for tests: it counts page objects, builds a glyph-to-character table
 * from hex pairs found in the file, then inflates each stream and decodes the hex strings of its
 * TJ operators through that table. All three fields are set once in the constructor, and raw keeps
 * the whole file so callers can search it for other objects.
 */
package com.bosch.measuringmaster.export;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

/**
 * Reads back what pdfjet wrote: the page count and the shown text (glyph ids mapped through the
 * ToUnicode tables), one line per text run, a form feed after each page that shows text.
 */
final class PdfText {
    final String raw;
    final int pages;
    final String text;

    PdfText(InputStream pdf) throws Exception {
        // Latin-1 maps each byte to exactly one char, so string offsets equal byte offsets and
        // getBytes gives back the same bytes.
        raw = new String(pdf.readAllBytes(), StandardCharsets.ISO_8859_1);
        // The word boundary keeps the page tree's "/Type /Pages" from being counted as a page.
        Matcher page = Pattern.compile("/Type /Page\\b").matcher(raw);
        int count = 0;
        while (page.find()) {
            count++;
        }
        pages = count;
        Map<String, String> glyphs = new HashMap<>();
        // Pairs are searched in raw, not in inflated streams, so only tables stored uncompressed
        // are found; a later pair with the same glyph id replaces the earlier one.
        Matcher pair = Pattern.compile("<(\\p{XDigit}{4})> <(\\p{XDigit}{4})>").matcher(raw);
        while (pair.find()) {
            glyphs.put(pair.group(1).toUpperCase(), String.valueOf((char) Integer.parseInt(pair.group(2), 16)));
        }
        StringBuilder out = new StringBuilder();
        Matcher stream = Pattern.compile("/Length (\\d+)[^>]*>>\\s*stream\\r?\\n").matcher(raw);
        while (stream.find()) {
            byte[] body = raw.substring(stream.end(), stream.end() + Integer.parseInt(stream.group(1))).getBytes(StandardCharsets.ISO_8859_1);
            Matcher shown = Pattern.compile("\\[<(\\p{XDigit}*)>\\] TJ").matcher(inflate(body));
            int before = out.length();
            while (shown.find()) {
                // Each glyph id is four hex digits: "00030004" gives 0003 and 0004. One to three
                // leftover digits are dropped, and ids missing from the table become "?".
                for (int i = 0; i + 4 <= shown.group(1).length(); i += 4) {
                    out.append(glyphs.getOrDefault(shown.group(1).substring(i, i + 4).toUpperCase(), "?"));
                }
                out.append('\n');
            }
            if (out.length() > before) {
                out.append('\f');
            }
        }
        text = out.toString();
    }

    /**
     * Returns an empty string when the data is not zlib, and stops early, keeping what was
     * inflated, when input runs out before the stream's end.
     */
    private static String inflate(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
        } catch (Exception notFlate) {
            return "";
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
