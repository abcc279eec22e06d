/*
 * Adapts a JsonSerializer and JsonDeserializer pair to Gson's streaming TypeAdapter. Writing has
 * serializer build a JsonElement tree and then streams that tree out. Reading parses the whole
 * next value into a tree and hands it to deserializer. A missing half falls back to the adapter
 * Gson would pick without the factory that made this one. SingleTypeFactory decides which
 * requested types get such an adapter and passes itself as skipPast, so the fallback lookup passes
 * over it.
 */
package com.google.gson.internal.bind;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Wraps an optional serializer and an optional deserializer for typeToken. Whichever of the two is
 * null is handed to the adapter that gson returns for skipPast and typeToken instead.
 */
public final class TreeTypeAdapter<T> extends TypeAdapter<T>
{
    /**
     * When a SingleTypeFactory builds the adapter, at least one of serializer and deserializer is
     * non-null. A null one sends that direction to delegate().
     */
    private final JsonSerializer<T> serializer;
    private final JsonDeserializer<T> deserializer;
    private final Gson gson;
    private final TypeToken<T> typeToken;
    /**
     * Passed to Gson.getDelegateAdapter so the search for a fallback starts after this factory.
     */
    private final TypeAdapterFactory skipPast;
    private final GsonContextImpl context = new GsonContextImpl();
    /**
     * Stays null for good when serializer and deserializer are both set, because delegate() is
     * then never called.
     */
    private TypeAdapter<T> delegate;

    public TreeTypeAdapter(JsonSerializer<T> serializer, JsonDeserializer<T> deserializer, Gson gson, TypeToken<T> typeToken, TypeAdapterFactory skipPast)
    {
        this.serializer = serializer;
        this.deserializer = deserializer;
        this.gson = gson;
        this.typeToken = typeToken;
        this.skipPast = skipPast;
    }

    // Lazily looks up the adapter that would be used without this one
    private TypeAdapter<T> delegate()
    {
        // Looked up only on first use and then kept in delegate for later calls.
        TypeAdapter<T> delegate = this.delegate;
        if (delegate == null)
        {
            // Gson resolves the adapter from the factories registered after skipPast, which is the
            // one that would apply if skipPast were absent.
            delegate = this.gson.getDelegateAdapter(this.skipPast, this.typeToken);
            this.delegate = delegate;
        }
        return delegate;
    }

    @Override
    public void write(JsonWriter writer, T value)
            throws IOException
    {
        // Without a serializer the value, null included, goes to the fallback unchanged, so a null
        // is written however the fallback writes it.
        if (this.serializer == null)
        {
            delegate().write(writer, value);
            return;
        }
        // A null value is written as JSON null without calling serializer.
        if (value == null)
        {
            writer.nullValue();
            return;
        }
        // The whole value is built as a tree before anything reaches writer, and context goes to
        // serialize as its context argument.
        Streams.write(this.serializer.serialize(value, this.typeToken.getType(), this.context), writer);
    }

    @Override
    public T read(JsonReader reader)
            throws IOException
    {
        // The reader is passed on unread, so the fallback consumes the value itself.
        if (this.deserializer == null)
            return delegate().read(reader);
        // Consumes exactly one JSON value from reader, whatever its nesting.
        JsonElement element = Streams.parse(reader);
        // When isJsonNull() is true for the parsed element, null is returned and deserializer is
        // never called.
        if (element.isJsonNull())
            return null;
        return this.deserializer.deserialize(element, this.typeToken.getType(), this.context);
    }

    /**
     * Matches only a requested type equal to typeToken, type arguments included.
     */
    public static TypeAdapterFactory newFactory(TypeToken<?> typeToken, Object typeAdapter)
    {
        return new SingleTypeFactory(typeAdapter, typeToken, false, null);
    }

    public static TypeAdapterFactory newFactoryWithMatchRawType(TypeToken<?> typeToken, Object typeAdapter)
    {
        // matchRawType is true only when getType() and getRawType() of the token return the same
        // object.
        boolean matchRawType = typeToken.getType() == typeToken.getRawType();
        // For a token of Foo.class a request for Foo<String> has raw type Foo, so it also matches.
        // For a token of Foo<String> the flag is false and only Foo<String> itself matches.
        return new SingleTypeFactory(typeAdapter, typeToken, matchRawType, null);
    }

    /**
     * Non-static, so each instance belongs to one TreeTypeAdapter and can reach that adapter's
     * fields.
     */
    private final class GsonContextImpl
            implements JsonDeserializationContext, JsonSerializationContext
    {
        private GsonContextImpl()
        {
        }
    }

    /**
     * Built with either an exact token or, when exactType is null, a hierarchyType whose subtypes
     * it matches.
     */
    private static final class SingleTypeFactory
            implements TypeAdapterFactory
    {
        private final TypeToken<?> exactType;
        private final boolean matchRawType;
        private final Class<?> hierarchyType;
        private final JsonSerializer<?> serializer;
        private final JsonDeserializer<?> deserializer;

        SingleTypeFactory(Object typeAdapter, TypeToken<?> typeToken, boolean matchRawType, Class<?> hierarchyType)
        {
            // Raw casts: the type argument of typeAdapter is not checked against the token's type.
            this.serializer = typeAdapter instanceof JsonSerializer ? (JsonSerializer) typeAdapter : null;
            this.deserializer = typeAdapter instanceof JsonDeserializer ? (JsonDeserializer) typeAdapter : null;
            // A typeAdapter implementing neither JsonSerializer nor JsonDeserializer is rejected
            // here. One implementing both fills serializer and deserializer.
            $Gson$Preconditions.checkArgument(this.serializer != null || this.deserializer != null);
            this.exactType = typeToken;
            this.matchRawType = matchRawType;
            this.hierarchyType = hierarchyType;
        }

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
        {
            // With a token, a type matches on equals, or, when matchRawType is set, on
            // exactType.getType() being identical to type.getRawType(). Without a token it matches
            // when hierarchyType is assignable from type.getRawType(). Both static factories pass a
            // null hierarchyType.
            boolean matches = this.exactType != null
                    ? this.exactType.equals(type) || this.matchRawType && this.exactType.getType() == type.getRawType()
                    : this.hierarchyType.isAssignableFrom(type.getRawType());
            // A non-matching type gets null. A match gets a new TreeTypeAdapter with this factory
            // passed as its skipPast.
            return matches ? new TreeTypeAdapter(this.serializer, this.deserializer, gson, type, this) : null;
        }
    }
}
