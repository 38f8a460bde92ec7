// Stand-in for a kotlin-reflect descriptor under its shrunk name (j.a.a.a.g1.b.b), whose real members
// can't be told from the code: only the two type getters that unnamed/TypeSupplier calls.
package j.a.a.a.g1.b;

public interface b {
    g0 M();

    g0 U();
}
