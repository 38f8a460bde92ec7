/*
 * Zero-argument supplier whose kind selects which method of the owner to call: kind 0 returns
 * owner.M() and kind 1 returns owner.U(). A null from either call throws a NullPointerException
 * instead of being returned, so callers only ever receive a non-null value. Kinds other than 0 and
 * 1 also throw.
 */
package unnamed;

import j.a.a.a.g1.b.b;
import j.a.a.a.g1.b.g0;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TypeSupplier extends Lambda<g0> implements Function0<g0> {
    public final int kind;
    public final Object owner;

    public TypeSupplier(int kind, Object owner) {
        super(0);
        this.kind = kind;
        this.owner = owner;
    }

    @Override // kotlin.jvm.functions.Function0
    public final g0 invoke() {
        int i = this.kind;
        if (i != 0) {
            if (i == 1) {
                g0 U = ((b) this.owner).U();
                if (U != null) {
                    return U;
                }
                Intrinsics.throwNpe();
                throw null;
            }
            throw null;
        }
        g0 M = ((b) this.owner).M();
        if (M != null) {
            return M;
        }
        Intrinsics.throwNpe();
        throw null;
    }
}
