package com.google.gson.u;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Holds a Type with its raw Class and a hash fixed at construction. Instances come from an
 * anonymous subclass or from the static factories a and b.
 */
public class a_2<T> {
    final int c;
    final Class<? super T> a;
    final Type b;

    protected a_2() {
        // Takes T from the subclass's declared superclass, so this constructor needs a subclass
        // like new a_2<List<String>>() {}.
        Type superclassTypeParameter = d(getClass());
        this.b = superclassTypeParameter;
        this.a = (Class<? super T>) $Gson$Types.getRawType(superclassTypeParameter);
        this.c = superclassTypeParameter.hashCode();
    }

    public static <T> a_2<T> a(Class<T> cls) {
        return new a_2<>(cls);
    }

    public static a_2<?> b(Type type) {
        return new a_2<>(type);
    }

    static Type d(Class<?> cls) {
        Type genericSuperclass = cls.getGenericSuperclass();
        // A raw subclass with no type argument reports a plain Class here, and the
        // ParameterizedType cast below would fail.
        if (genericSuperclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        // Only the first type argument is used.
        return $Gson$Types.canonicalize(((ParameterizedType) genericSuperclass).getActualTypeArguments()[0]);
    }

    public final Class<? super T> c() {
        return this.a;
    }

    public final Type e() {
        return this.b;
    }

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof a_2) && $Gson$Types.equals(this.b, ((a_2) obj).b);
    }

    @Override
    public final int hashCode() {
        // Returns the hash stored when the object was built from b.
        return this.c;
    }

    @Override
    public final String toString() {
        return $Gson$Types.typeToString(this.b);
    }

    a_2(Type type) {
        Type canonicalType = $Gson$Types.canonicalize(com.google.gson.internal.$Gson$Preconditions.checkNotNull(type));
        this.b = canonicalType;
        this.a = (Class<? super T>) $Gson$Types.getRawType(canonicalType);
        this.c = this.b.hashCode();
    }
}
