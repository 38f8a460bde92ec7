// Stand-in for a kotlin-reflect type under its shrunk name (j.a.a.a.g1.b.g0), which unnamed/TypeSupplier
// only hands on.
package j.a.a.a.g1.b;

public interface g0 {
}
