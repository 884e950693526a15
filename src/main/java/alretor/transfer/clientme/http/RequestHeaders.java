/*
 * An empty final class with no members or behavior.
 */
package alretor.transfer.clientme.http;

public final class RequestHeaders {

}
