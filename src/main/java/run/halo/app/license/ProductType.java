/*
 * Lists the product types known to the licence code; there is just one.
 */
package run.halo.app.license;

public enum ProductType {
    Halo,
}
