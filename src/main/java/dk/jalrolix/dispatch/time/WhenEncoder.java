/*
 * Converts When values to and from "from:duration" strings. For example, from 120 with duration
 * 240 becomes "120:240".
 */
package dk.jalrolix.dispatch.time;

import dk.jalrolix.dispatch.encoding.EncoderProvider;
import dk.jalrolix.dispatch.encoding.StringEncoder;

public class WhenEncoder implements EncoderProvider<When> {
    StringEncoder<When> encoder = new StringEncoder<When>() {
        @Override
        public String encode(When when) {

            String encoding = when.getFrom() + ":" + when.getDuration();

            return encoding;
        }

        @Override
        public When decode(String encoding) {
            // Exactly two parts are needed. "120" or "1:2:3" yields null, and so does "120:",
            // because split drops trailing empty strings. Non-numeric parts print the stack trace
            // and yield null. A leading minus sign is accepted.
            String[] hour = encoding.split(":");
            if (hour.length == 2) {
                try {
                    int start = Integer.parseInt(hour[0]);
                    int duration = Integer.parseInt(hour[1]);

                    return new When(start, Integer.valueOf(duration));

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return null;
        }
    };


    @Override
    public Class<When> getEncodedClass() {
        return When.class;
    }

    @Override
    public StringEncoder<When> newEncoder() {
        return encoder;
    }
}
