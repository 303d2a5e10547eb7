/*
 * Converts WhenDate values to and from strings made of a date, a space and the time part. For
 * example, "2021-10-31 120:240" stands for from 120 and a duration of 240 minutes. Encoding
 * delegates the time part to the When encoder held by EncoderFactory, and decoding expects that
 * part as digits, a colon and digits.
 */
package dk.jalrolix.dispatch.time;

import dk.jalrolix.dispatch.MultiTenantSafe;
import dk.jalrolix.dispatch.encoding.EncoderFactory;
import dk.jalrolix.dispatch.encoding.EncoderProvider;
import dk.jalrolix.dispatch.encoding.StringEncoder;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WhenDateEncoder implements EncoderProvider<WhenDate> {

    /**
     * The pattern allows digits only, so a negative from or duration never matches.
     */
    private static final String patternDateWhen = "(\\d\\d\\d\\d-\\d\\d-\\d\\d) (\\d+):(\\d+)";

    @MultiTenantSafe
    private static final Pattern pattern = Pattern.compile(patternDateWhen);

    public static boolean isWhenDate(String encoding) {
        return pattern.matcher(encoding).matches();
    }

    /**
     * Every newEncoder call returns this one shared encoder instance, which holds no fields.
     */
    StringEncoder<WhenDate> encoder = new StringEncoder<WhenDate>() {
        @Override
        public String encode(WhenDate when) {

            String encoding = DateFormatter.formatDateOnly(when.getLocalDate()) + " "
                    + EncoderFactory.encode(When.class, when);

            return encoding;
        }

        @Override
        public WhenDate decode(String encoding) {
            // The input must match the whole pattern, or null is returned. A date parse failure
            // also yields null after printing the stack trace. A number too large for int makes
            // parseInt throw NumberFormatException, which is not caught here.
            Matcher m = pattern.matcher(encoding);
            if (m.matches()) {
                try {
                    LocalDate d = DateFormatter.parseDateOnly(m.group(1));
                    int from = Integer.parseInt(m.group(2));
                    int duration = Integer.parseInt(m.group(3));

                    return new WhenDate(d, from, duration);

                } catch (ParseException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return null;
        }
    };

    @Override
    public Class<WhenDate> getEncodedClass() {
        return WhenDate.class;
    }

    @Override
    public StringEncoder<WhenDate> newEncoder() {
        return encoder;
    }
}
