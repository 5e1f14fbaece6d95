/*
 * Lets one feed list mix different item kinds, each giving its own view type and key.
 */
package ly.secret.android.model;

/**
 * A feed item: getType gives its view type (a pending post is 2, promos 4 to 0xd) and
 * getCanonicalId the key it is cached under.
 */
public interface TypeableModel {
  int getType();

  String getCanonicalId();
}
