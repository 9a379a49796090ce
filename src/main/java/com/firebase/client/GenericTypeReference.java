package com.firebase.client;

import com.fasterxml.jackson.core.type.TypeReference;

/**
 * Captures a generic type T, such as a java.util.Map or java.util.List type, as a type token.
 */
public abstract class GenericTypeReference<T> extends TypeReference<T> {
}
