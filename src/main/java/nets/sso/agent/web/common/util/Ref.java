package nets.sso.agent.web.common.util;

/** 값을 돌려받기 위한 참조 (out parameter). */
public class Ref<T> {
	private T value;

	public Ref(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}

	/** 값의 문자열 (쿠키 경로, 도메인 등으로 쓰임). */
	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
