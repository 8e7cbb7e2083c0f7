// Stand-in for the bdp ingest pipeline's ValidationException, thrown on bad configuration.
package bdp.ingest.core.exception;

public class ValidationException extends RuntimeException {
    public ValidationException(String message) {
        super(message);
    }
}
