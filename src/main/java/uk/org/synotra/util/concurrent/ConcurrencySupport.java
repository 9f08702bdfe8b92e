package uk.org.synotra.util.concurrent;

/**
 * Common base of classes whose instances are shared between threads.
 */
public class ConcurrencySupport
{
}
