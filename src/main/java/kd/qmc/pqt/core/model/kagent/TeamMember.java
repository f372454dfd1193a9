/*
 * Holds one 8D team member as six Strings: name, department, position, post, e-mail and
 * responsibility. Plain accessors, null until set. Providers may return subclasses of it.
 */
package kd.qmc.pqt.core.model.kagent;

import java.io.Serializable;

public class TeamMember implements Serializable {
    private static final long serialVersionUID = -8888890608778092155L;
    private String name;//姓名
    private String depart;//部门
    private String position;//职位
    private String post;//岗位
    private String email;//邮箱
    private String responsibility;//职责

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDepart() {
        return depart;
    }

    public void setDepart(String depart) {
        this.depart = depart;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getPost() {
        return post;
    }

    public void setPost(String post) {
        this.post = post;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getResponsibility() {
        return responsibility;
    }

    public void setResponsibility(String responsibility) {
        this.responsibility = responsibility;
    }
}
