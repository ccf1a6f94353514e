// Stand-in for the in-app billing library's response codes (the library is not in the project);
// only the answers the game reads.
package billing;

public enum ResponseCode {
	RESULT_OK,
	RESULT_USER_CANCELED
}
