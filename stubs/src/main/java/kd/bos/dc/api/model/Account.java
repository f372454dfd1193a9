// Stand-in for the host platform's kd.bos.dc.api.model.Account: an opaque data-centre account.
package kd.bos.dc.api.model;

public class Account {
}
