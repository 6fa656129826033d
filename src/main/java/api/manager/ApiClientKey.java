package api.manager;

/**
 * Identifies one api's client among the manager's connections and in ApiFeatureKey.
 */
public final class ApiClientKey {
}
