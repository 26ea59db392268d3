/*
 * Declares a public class in the adcore package with no members.
 */
package adcore;

public class OfferSession {
}
