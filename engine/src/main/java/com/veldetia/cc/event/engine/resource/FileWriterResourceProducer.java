/*
 * Declares a class with no members.
 */
package com.veldetia.cc.event.engine.resource;

public class FileWriterResourceProducer {
}
