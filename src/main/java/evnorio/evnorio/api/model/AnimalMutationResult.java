/*
 * Outcome of a change requested through the API: the two factories decide whether it succeeded and
 * carry a message, and a success also holds an AnimalSnapshot.
 */
package evnorio.evnorio.api.model;

import java.util.Optional;

/**
 * Result of an animal mutation operation.
 */
public final class AnimalMutationResult {
    private final boolean success;
    private final String message;
    private final AnimalSnapshot snapshot;

    private AnimalMutationResult(boolean success, String message, AnimalSnapshot snapshot) {
        this.success = success;
        this.message = message;
        this.snapshot = snapshot;
    }

    public static AnimalMutationResult success(String message, AnimalSnapshot snapshot) {
        return new AnimalMutationResult(true, message, snapshot);
    }

    /**
     * Failures carry no snapshot, so getSnapshot returns an empty Optional for them.
     */
    public static AnimalMutationResult failure(String message) {
        return new AnimalMutationResult(false, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The field is wrapped on each call, so a success built with a null snapshot also yields an
     * empty Optional.
     */
    public Optional<AnimalSnapshot> getSnapshot() {
        return Optional.ofNullable(snapshot);
    }
}
