/*
 * An empty class with no fields, constructors or methods of its own.
 */
package com.qc.ailed.client;

public class EmptyBase {

}
