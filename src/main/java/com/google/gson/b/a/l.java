package com.google.gson.b.a;

import com.google.gson.r;
import com.google.gson.s;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.v;
import com.google.gson.w;

import java.io.IOException;

/**
 * Wraps an optional s and an optional k for type d. Whichever of the two is null is handed to the
 * adapter that gson returns for e and d instead.
 */
public final class l<T> extends v<T>
{
    private final s<T> a;
    private final com.google.gson.k<T> b;
    private final com.google.gson.f c;
    private final com.google.gson.c.a_2<T> d;
    private final w e;
    private final l<T>.a_2 f = new a_2();
    private v<T> g;

    public l(s<T> serializer, com.google.gson.k<T> deserializer, com.google.gson.f gson, com.google.gson.c.a_2<T> typeToken, w skipPast)
    {
        this.a = serializer;
        this.b = deserializer;
        this.c = gson;
        this.d = typeToken;
        this.e = skipPast;
    }

    // Lazily looks up the adapter that would be used without this one
    private v<T> b()
    {
        // Looked up only on first use and then kept in g for later calls.
        v delegate = this.g;
        if (delegate == null)
        {
            delegate = this.c.a(this.e, this.d);
            this.g = delegate;
        }
        return delegate;
    }

    @Override
    public void a(JsonWriter writer, T value)
            throws IOException
    {
        if (this.a == null)
        {
            b().a(writer, value);
            return;
        }
        // A null value is written as JSON null without calling a.
        if (value == null)
        {
            writer.nullValue();
            return;
        }
        com.google.gson.b.j.a(this.a.a(value, this.d.b(), this.f), writer);
    }

    @Override
    public T b(JsonReader reader)
            throws IOException
    {
        if (this.b == null)
            return b().b(reader);
        com.google.gson.l element = com.google.gson.b.j.a(reader);
        // When k() is true for the parsed element, null is returned and b is never called.
        if (element.k())
            return null;
        return this.b.b(element, this.d.b(), this.f);
    }

    public static w a(com.google.gson.c.a_2<?> typeToken, Object typeAdapter)
    {
        return new b_2(typeAdapter, typeToken, false, null);
    }

    public static w b(com.google.gson.c.a_2<?> typeToken, Object typeAdapter)
    {
        // matchRawType is true only when b() and a() of the token return the same object.
        boolean matchRawType = typeToken.b() == typeToken.a();
        return new b_2(typeAdapter, typeToken, matchRawType, null);
    }

    private final class a_2
            implements com.google.gson.j, r
    {
        private a_2()
        {
        }
    }

    private static final class b_2
            implements w
    {
        private final com.google.gson.c.a_2<?> a;
        private final boolean b;
        private final Class<?> c;
        private final s<?> d;
        private final com.google.gson.k<?> e;

        b_2(Object typeAdapter, com.google.gson.c.a_2<?> typeToken, boolean matchRawType, Class<?> hierarchyType)
        {
            this.d = typeAdapter instanceof s ? (s) typeAdapter : null;
            this.e = typeAdapter instanceof com.google.gson.k ? (com.google.gson.k) typeAdapter : null;
            // A typeAdapter implementing neither s nor k is rejected here. One implementing both
            // fills d and e.
            com.google.gson.b.a_2.a(this.d != null || this.e != null);
            this.a = typeToken;
            this.b = matchRawType;
            this.c = hierarchyType;
        }

        @Override
        public <T> v<T> a(com.google.gson.f gson, com.google.gson.c.a_2<T> type)
        {
            // With a token, a type matches on equals, or, when b is set, on a.b() being identical
            // to type.a(). Without a token it matches when c is assignable from type.a(). Both
            // static factories pass a null hierarchyType.
            boolean matches = this.a != null
                    ? this.a.equals(type) || this.b && this.a.b() == type.a()
                    : this.c.isAssignableFrom(type.a());
            // A non-matching type gets null. A match gets a new l with this factory passed as its
            // skipPast.
            return matches ? new l(this.d, this.e, gson, type, this) : null;
        }
    }
}
