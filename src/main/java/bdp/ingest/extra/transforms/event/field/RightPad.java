package bdp.ingest.extra.transforms.event.field;

/**
 * Pads configured values on the right with the pad character up to the target length.
 */
public class RightPad extends Pad {
    @Override
    protected String pad(String input) {
        // With length 4 and character '*', "ab" gives "ab**". Longer values are left as they are.
        int diff = length - input.length();
        if (diff > 0) {
            StringBuilder str = new StringBuilder().append(input);
            for (int i=0;i<diff;i++)
                str.append(character);

            return str.toString();
        } else {
            return input;
        }
    }
}
