import com.hikvision.hik.crypt.Authentication;
import com.hikvision.hik.crypt.CryptErrorException;

import java.nio.charset.StandardCharsets;

/**
 * Applies a system token and a user token and checks both, as a caller of the library does.
 */
public class TokenExample {

    public static void main(String[] args) throws CryptErrorException {
        String request = "GET /pictures/42";

        // The token comes back as bytes. The checks return "0" when the token passes, as the tests
        // expect.
        byte[] token = Authentication.identifyApply(request);
        System.out.println("system token:   " + new String(token, StandardCharsets.UTF_8));
        System.out.println("identifyCheck:  " + Authentication.identifyCheck(token, request));

        // A user token is bound to its userCode. Checking it under another userCode throws
        // USERCODE_CHECK_FAIL instead of returning a code.
        byte[] userToken = Authentication.applyUserToken("alice", request);
        System.out.println("user token:     " + new String(userToken, StandardCharsets.UTF_8));
        System.out.println("checkUserToken: " + Authentication.checkUserToken(userToken, "alice", request));
    }
}
