// Part of the stand-in for the app's backend, used by the tests and the start command:
// parses the multipart/form-data bodies Retrofit 1 sends (a JSON part and image parts).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultipartParser {

    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

    /** The content of each part by name; empty when the content type carries no boundary. */
    public static Map<String, byte[]> parse(byte[] body, String contentType) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!b.find())
            return parts;
        byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            start = skipLine(body, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0)
                break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n')
                end -= 2;
            for (String line : head.split("\r\n")) {
                Matcher name = NAME.matcher(line);
                // A name that repeats keeps only its last part's bytes, since each one replaces
                // the earlier entry, whereas multipart/form-data allows several parts under the
                // same name.
                if (line.toLowerCase().startsWith("content-disposition:") && name.find())
                    parts.put(name.group(1), Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end)));
            }
            pos = next;
        }
        return parts;
    }

    private static int skipLine(byte[] body, int i) {
        while (i < body.length && body[i] != '\n')
            i++;
        return i + 1;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++)
                if (hay[i + j] != needle[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
