/*
 * Holds account data filled by Gson from the login reply. Fields the JSON leaves out keep the
 * defaults set here, such as usertype Unknown and firstlogin "0".
 */
package ckxt.tomorrow.publiclibrary.entity;

/**
 * 账户信息，登录接口返回；password 由客户端保存登录时输入的密码
 */
public class AccountEntity {

    public enum UserType {
        Unknown, Student, Teacher
    }

    public String userid;
    public String username;
    public String password;
    public String sessionid;
    public UserType usertype = UserType.Unknown;
    public String name;
    public String firstlogin = "0";
    public String periodid;
    public String gradeid = "0";
    public String gradename = "";
    public String summary = "";
    public String headpic = "";
}
