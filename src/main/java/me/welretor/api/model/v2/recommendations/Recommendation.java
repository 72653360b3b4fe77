package me.welretor.api.model.v2.recommendations;

/**
 * A session recommended to the user, and the algorithm that picked it.
 */
public class Recommendation {
    private String id;
    private int algorithmId;

    public String getId() {
        return id;
    }

    public int getAlgorithmId() {
        return algorithmId;
    }
}
