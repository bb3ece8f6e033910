package ckxt.tomorrow.publiclibrary.interaction;

/**
 * 教师端的互动服务，学生端不运行
 */
public abstract class InteractionServerService extends InteractionService {
}
