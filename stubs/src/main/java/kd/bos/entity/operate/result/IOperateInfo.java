package kd.bos.entity.operate.result;

/** Stand-in for the Cosmic platform's operation message (an error or a validation note). */
public interface IOperateInfo {
	String getMessage();
}
