// Stand-in for MyDoggy's org.noos.common.Question, which no package registry serves: a question on a parameter.
package org.noos.common;

public interface Question<P, A> {
    A getAnswer(P param);
}
