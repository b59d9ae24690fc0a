package de.fendalor.safe;

/**
 * Unchecked error of a storage; the cause holds the underlying failure.
 */
public class StorageError extends RuntimeException {
    public StorageError(String message, Throwable cause) {
        super(message, cause);
    }
}
