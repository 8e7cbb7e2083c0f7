/*
 * Pads configured values on the left with the pad character up to the target length.
 */
package bdp.ingest.extra.transforms.event.field;

public class LeftPad extends Pad {
    @Override
    protected String pad(String input) {
        // With length 5 and character '0', "42" gives "00042". Values already that long or longer
        // are returned untouched, never truncated.
        int diff = length - input.length();
        if (diff > 0) {
            StringBuilder str = new StringBuilder();
            for (int i = 0; i < diff; i++) {
                str.append(character);
            }
            str.append(input);
            return str.toString();
        } else {
            return input;
        }
    }
}
