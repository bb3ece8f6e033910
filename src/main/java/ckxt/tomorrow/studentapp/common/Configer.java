/*
 * Holds the app's server addresses as string constants and has no methods; callers read the
 * finished URLs directly. Each URL is built by joining four parts: the root address, the shared
 * "/service/" path, one prefix per service area, and the action name. Every field is static final
 * and is set when the class loads, in the order written. So each prefix must be declared above the
 * constants that use it, because Java rejects a forward reference by simple name in a static
 * initializer.
 */
package ckxt.tomorrow.studentapp.common;

//设置路径
public class Configer {
		
	/**
	 * Endpoint URLs for the app. MtServer is read from the setting "ckxt.server" (a JVM system
	 * property) once, when this class loads, and every URL below is built on it.
	 */
	public static final boolean test=false;
	/**
	 * The value comes from a runtime call, so neither this string nor anything built on it is a
	 * compile-time constant. Other classes therefore read these strings at run time instead of
	 * compiling in copies. The property must already be set when this class first loads; a later
	 * change is never seen.
	 */
	public static final String MtServer=System.getProperty("ckxt.server", "https://www.campus-service.example");
	/**
	 * The trailing slash here, and on each service prefix, lets the next segment be appended with
	 * no separator. For example, with no property set, Login becomes the default root plus
	 * "/service/User/login".
	 */
	public static final String Service=MtServer+"/service/";	
	public static final String UserService=Service+"User/";
	public static final String MasterReportService=Service+"MasterReport/";
	/**
	 * MasterReport actions are split across the class. More of them are declared further down, all
	 * built on this same prefix.
	 */
	public static final String GetSchoolReportInfo=MasterReportService+"GetSchoolReportInfo";
	public static final String GetTeacherCheck=MasterReportService+"GetTeacherCheck";
	/**
	 * IdentificationVerify is built on UserService, which is declared just above it, so it shares
	 * the prefix of the User group further down.
	 */
	public static final String IdentificationVerify=UserService+"IdentificationVerify";
	
	/**
	 * This path segment starts with a lowercase letter, unlike most service folders. The URL text,
	 * not the field name, is what gets requested.
	 */
	public static final String BaseInfoService=Service+"baseInfo/";
	public static final String GetLastestVersion=BaseInfoService+"GetLastestVersion";
	public static final String GetAppInitInfo=BaseInfoService+"GetAppInitInfo";
	public static final String GetAdvertisement=BaseInfoService+"GetAdvertisement";
	public static final String UpdateImage=BaseInfoService+"UpdateImage";
	public static final String SetBabyShow=BaseInfoService+"SetBabyShow";
	
	
	/**
	 * ClassService is only used by GetClassInfo, near the end of the class.
	 */
	public static final String ClassService=Service+"Class/";
	public static final String BlogService=Service+"Blog/";
	public static final String AddGrowthLog=BlogService+"AddGrowthLog";
	public static final String GetFriendCircle=BlogService+"GetFriendCircle";
	public static final String GetGrowthLog=BlogService+"GetGrowthLog";
	public static final String GetAudio=BlogService+"GetAudio";
	public static final String UploadAudio=BlogService+"UploadAudio";
	public static final String DeleteGrowthLog=BlogService+"DeleteGrowthLog";

	/**
	 * The action segment is written in lowercase, unlike the other User actions. Keep the string
	 * as it is when editing, so the request path stays unchanged.
	 */
	public static final String Login=UserService+"login";
	public static final String ChangePassword=UserService+"ChangePassword";
	public static final String ResetPassword=UserService+"ResetPassword";
	public static final String SendSuggestion=UserService+"SendSuggestion";
	public static final String GetUserInfo=UserService+"GetUserInfo";
	public static final String SaveUserInfo=UserService+"SaveUserInfo";
	
	public static final String FoodService=Service+"Food/";
	public static final String GetCookBook=FoodService+"GetCookBook";
	
	public static final String PhoneBookService=Service+"PhoneBook/";
	public static final String GetUserContact=PhoneBookService+"GetUserContact";
	
	public static final String MessageService=Service+"Message/";
	public static final String GetPublicAllMessage=MessageService+"GetPublicAllMessage";
	public static final String GetPublicMessage=MessageService+"GetPublicMessage";
	public static final String GetPublicMessageHistory=MessageService+"GetPublicMessageHistory";
	public static final String SubscribePublicAccount=MessageService+"SubscribePublicAccount";
	public static final String UnsubscribePublicAccount=MessageService+"UnsubscribePublicAccount";
	public static final String GetPublicAccountList=MessageService+"GetPublicAccountList";
	
	public static final String MasterMailService=Service+"MasterMail/";
	public static final String SendDirectMail=MasterMailService+"SendDirectMail";
	public static final String GetDirectMails=MasterMailService+"GetDirectMails";
	public static final String AnswerDirectMail=MasterMailService+"AnswerDirectMail";
	public static final String SetReadStatus=MasterMailService+"SetReadStatus";
	
	public static final String SchoolWebService=Service+"SchoolWeb/";
	public static final String GetSchoolWebInfo=SchoolWebService+"GetSchoolWebInfo";
	public static final String GetSchoolDynamics=SchoolWebService+"GetSchoolDynamics";
	public static final String GetSchoolDynamicDetail=SchoolWebService+"GetSchoolDynamicDetail";
	public static final String GetTeachers=SchoolWebService+"GetTeachers";
	public static final String GetTeacherDetail=SchoolWebService+"GetTeacherDetail";
	public static final String GetAnnouncements=SchoolWebService+"GetAnnouncements";
	public static final String GetPhotographies=SchoolWebService+"GetPhotographies";
	public static final String GetArticles=SchoolWebService+"GetArticles";
	public static final String GetEnrollInfo=SchoolWebService+"GetEnrollInfo";
	public static final String GetAnnouncementDetail=SchoolWebService+"GetAnnouncementDetail";
	public static final String GetArticleDetail=SchoolWebService+"GetArticleDetail";
	public static final String GetPhotographyDetail=SchoolWebService+"GetPhotographyDetail";
	public static final String GetPhotographyClassifications=SchoolWebService+"GetPhotographyClassifications";
	public static final String GetArticleClassifications=SchoolWebService+"GetArticleClassifications";
	public static final String GetHealthcareArticles=SchoolWebService+"GetHealthcareArticles";
	public static final String GetHealthcareArticleDetail=SchoolWebService+"GetHealthcareArticleDetail";
	public static final String GetHealthcareClassifications=SchoolWebService+"GetHealthcareClassifications";
	public static final String UpdateVisitTotal=SchoolWebService+"UpdateVisitTotal";
	
	/**
	 * Like "baseInfo", this folder name begins with a lowercase letter, and every constant in the
	 * group below inherits it.
	 */
	public static final String KidDocumentService=Service+"kidDocument/";
	public static final String GetInitInfo=KidDocumentService+"GetInitInfo";
	public static final String SaveChildInfo=KidDocumentService+"SaveChildInfo";
	public static final String GetChildInfo=KidDocumentService+"GetChildInfo";
	public static final String GetClassStudents=KidDocumentService+"GetClassStudents";
	public static final String GetEvaluateProfile=KidDocumentService+"GetEvaluateProfile";
	public static final String SaveEvaluateProfile=KidDocumentService+"SaveEvaluateProfile";
	public static final String GetHealthFile=KidDocumentService+"GetHealthFile";
	public static final String SaveHealthFile=KidDocumentService+"SaveHealthFile";
	public static final String AddGardenPhoto=KidDocumentService+"AddGardenPhoto";
	public static final String GetGardenPhoto=KidDocumentService+"GetGardenPhoto";
	public static final String DeleteGardenPhoto=KidDocumentService+"DeleteGardenPhoto";
	/**
	 * Both the field names and the path segments spell "titile". In the path, the second word also
	 * starts in lowercase ("GetClasstitile"); that text is what is sent, whatever the field is
	 * called.
	 */
	public static final String GetClassTitile=KidDocumentService+"GetClasstitile";
	public static final String SaveClassTitile=KidDocumentService+"SaveClasstitile";
	
	public static final String GetTeacherPublish=MasterReportService+"GetTeacherPublish";
	public static final String GetStudentCheck=MasterReportService+"GetStudentCheck";
	public static final String GetClassCheck=MasterReportService+"GetClassCheck";
	public static final String GetClassHomePage=MasterReportService+"GetClassHomePage";
	public static final String GetSchoolDocumentHomePage=MasterReportService+"GetSchoolDocumentHomePage";
	public static final String GetClassInfo=ClassService+"GetClassInfo";
	/**
	 * This constant and the next each put a service folder and an action in one literal, instead
	 * of building on a separate prefix constant.
	 */
	public static final String InteractServices=Service+"StudentInteract/InteractServices";
	public static final String GetMyGroups=Service+"TeacherGroup/GetMyGroups";

	
	/**
	 * Unlike every other field here, this one is not built on MtServer. It is a bare host address
	 * with no scheme or path, so the ckxt.server setting has no effect on it.
	 */
	public static final String RtxService="203.0.113.10";
	
}
