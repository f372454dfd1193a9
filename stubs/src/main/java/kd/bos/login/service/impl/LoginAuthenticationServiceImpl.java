// Stand-in for the host platform's login service kd.bos.login.service.impl.LoginAuthenticationServiceImpl: hands out the user centre's login tickets.
package kd.bos.login.service.impl;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import standin.UserCenterServer;

public class LoginAuthenticationServiceImpl {

    /** {"code": a one-use ticket of the user centre for userId in the current account}. */
    public Map<String, Object> generateAuthorizaCode(HttpServletRequest request, Account account, String userId) {
        return Map.of("code", UserCenterServer.ticket(userId, RequestContext.get().getAccountId()));
    }
}
