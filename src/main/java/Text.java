import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

// The game's strings: strings.txt holds one string a line, the line number is its id.
public final class Text {
    private static String[] strings = new String[0];

    public static String get(int id) {
        return strings[id];
    }

    public static void load(MIDlet midlet) {
        try {
            strings = readLines(midlet, "strings.txt");
        } catch (IOException e) {
            (new StringBuffer("Unable to read strings: ")).append(e.getMessage()).toString();
        }
    }

    // The lines of a UTF-8 text resource.
    static String[] readLines(MIDlet midlet, String name) throws IOException {
        byte[] bytes = readResource(midlet, name);
        if (bytes == null) {
            throw new IOException("No resource " + name);
        }

        return lines(new String(bytes, "UTF-8"));
    }

    // Splits a text at its line ends (LF or CRLF).
    static String[] lines(String text) {
        Vector result = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); ++i) {
            if (i == text.length() || text.charAt(i) == '\n') {
                int end = i > start && text.charAt(i - 1) == '\r' ? i - 1 : i;
                if (i < text.length() || end > start) {
                    result.addElement(text.substring(start, end));
                }
                start = i + 1;
            }
        }

        String[] lines = new String[result.size()];
        result.copyInto(lines);
        return lines;
    }

    // Splits a line at its spaces.
    static String[] words(String line) {
        Vector result = new Vector();
        int start = 0;
        for (int i = 0; i <= line.length(); ++i) {
            if (i == line.length() || line.charAt(i) == ' ') {
                if (i > start) {
                    result.addElement(line.substring(start, i));
                }
                start = i + 1;
            }
        }

        String[] words = new String[result.size()];
        result.copyInto(words);
        return words;
    }

    // The bytes of the resource, or null when it cannot be read.
    public static byte[] readResource(MIDlet midlet, String name) {
        InputStream input = midlet.getClass().getResourceAsStream("/" + name);
        if (input == null) {
            return null;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            int count;
            while ((count = input.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }

            input.close();
        } catch (IOException e) {
            (new StringBuffer("Unable to read ")).append(name).append(": ").append(e.getMessage()).toString();
            return null;
        }

        return bytes.toByteArray();
    }

    // Puts the value in place of the first mark in the template.
    public static String format(String template, String value, String mark) {
        int index = template.indexOf(mark);
        if (index < 0) {
            return template;
        }

        return (new StringBuffer()).append(template.substring(0, index)).append(value).append(template.substring(index + mark.length())).toString();
    }

    public static void formatInt(int value, char[] chars, boolean terminate) {
        formatInt(value, chars, 0, chars.length, terminate);
    }

    // Writes the decimal digits of the value at the offset, at most length of them;
    // terminate puts a 0 char after them, where the text ends.
    public static void formatInt(int value, char[] chars, int offset, int length, boolean terminate) {
        String digits = String.valueOf(value);
        int count = Math.min(digits.length(), length);
        digits.getChars(digits.length() - count, digits.length(), chars, offset);
        if (terminate && offset + count < chars.length) {
            chars[offset + count] = '\0';
        }
    }
}
